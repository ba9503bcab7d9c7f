/*
 * Tests MainService's network pieces under Robolectric against local HTTP servers. The connect
 * helper stores a server list in the preferences, sends the "connect" command, and collects the
 * activity intents the service starts until two statuses have arrived. The tests cover server
 * probing, CipherFileCopier streaming a file as a request body either plainly or through AES/CBC,
 * and FailureReporter sending a block's failures to the service's error log under a key.
 * SignalingServer.trustServers runs once in the companion init, before any test instance exists.
 */
package app.norreto.signaling

import android.content.Intent
import android.util.Base64
import app.norreto.MainService
import app.norreto.SetupActivity
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import setup.StreamState
import standin.SignalingServer
import util.ViewHost
import java.io.File
import java.io.IOException
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    companion object {
        init {
            SignalingServer.trustServers()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Sends "connect" as SetupActivity does and returns the service once the answer came. */
    private fun connect(servers: String, expected: StreamState): MainService {
        // commit writes the list synchronously, so it is in place before the service starts.
        ViewHost.getPreferences(app).edit().putString("servers", servers).commit()
        val service = Robolectric.buildService(
            MainService::class.java, Intent().setAction("connect").putExtra("is_fg", true)
        ).create().startCommand(0, 1).get()
        val got = mutableListOf<Intent>()
        // Intents are collected for up to 30 s, sleeping 20 ms whenever none is waiting. If fewer
        // than two arrive, the got[0] or map checks fail.
        val end = System.currentTimeMillis() + 30000
        while (got.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedActivity?.let { got += it } ?: Thread.sleep(20)
        }
        // The first intent must target SetupActivity, and the two statuses must be STARTING
        // followed by the expected final state.
        assertEquals(SetupActivity::class.java.name, got[0].component!!.className)
        assertEquals(listOf(StreamState.STARTING, expected), got.map { it.getSerializableExtra("status") })
        return service
    }

    @Test
    fun connectAsksEveryServerAndTakesTheFastestAnswering() {
        // A slow server that answers 303 with its list, one that refuses the list.
        val slow = SignalingServer(listOf("peer.example.net"), 303, 300)
        val refusing = SignalingServer(listStatus = 503)
        val session = connect("${refusing.address},${slow.address}", StreamState.CONNECTED).clientSession
        // Only the server that answered with its list ends up in the session's servers.
        assertEquals(setOf(slow.address), session.servers)
        // The refusing server is recorded with a ping of 5000, and the slow one with a ping from
        // 300 up to, but not including, 5000.
        assertEquals(5000, session.serverPings[refusing.address])
        assertTrue(session.serverPings[slow.address]!! in 300 until 5000)
        // The host named in the slow server's list is added to the pings with no value.
        assertTrue(session.serverPings.containsKey("peer.example.net"))
        assertEquals(null, session.serverPings["peer.example.net"])
        assertFalse(session.ipv6Support.element)
        slow.stop()
        refusing.stop()
        // Every server down: the activity gets FAILED_CONNECTION.
        val down = connect("${refusing.address},${slow.address}", StreamState.FAILED_CONNECTION).clientSession
        // Once both servers are stopped, each one is recorded at 5000.
        assertEquals(mapOf(refusing.address to 5000, slow.address to 5000), down.serverPings)
    }

    @Test
    fun copierSendsAFileWholePlainAndEnciphered() {
        // SetupActivity stores the AES keys; the test sends the file as a sender would.
        Robolectric.buildActivity(SetupActivity::class.java).create()
        val service = Robolectric.buildService(MainService::class.java).create().get()
        val tracker = service.recordingManager.fileTracker.value
        val file = File(app.filesDir, "clip.mp4").apply { writeBytes(Random(7).nextBytes(100_000)) }
        // The open count starts at 0, so the check after sending shows the copier raised it and
        // then released it.
        synchronized(tracker) { tracker.openCounts[file.absolutePath] = 0 }
        // The key is stored Base64 encoded with NO_WRAP under "ek_" followed by the first key
        // name.
        val encoded = ViewHost.getPreferences(app).getString("ek_${MainService.keyNames[0]}", null)
        val key = SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES")
        var body = byteArrayOf()
        // Port 0 picks a free port on loopback. The handler keeps the request body and replies 200
        // with length -1, which means no response body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { body = it.requestBody.readBytes(); it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        val aes = "AES/CBC/PKCS5Padding"
        // The file is sent twice: first with no cipher, then through a fresh encrypting cipher,
        // which picks its own IV.
        for (cipher in listOf(null, Cipher.getInstance(aes).apply { init(Cipher.ENCRYPT_MODE, key) })) {
            // The copier fills size. In the plain case it must equal the number of bytes the
            // server received.
            val size = Ref.LongRef()
            var during = -1
            // Each read records the file's open count, so the value captured during sending can be
            // checked after the request.
            val input = object : FileInputStream(file) {
                override fun read(b: ByteArray, off: Int, len: Int) =
                    super.read(b, off, len).also { during = tracker.openCounts[file.absolutePath]!! }
            }
            val sent = System.currentTimeMillis()
            runBlocking {
                service.clientSession.httpClient.post("http://localhost:${server.address.port}/") {
                    setBody(CipherFileCopier(tracker, file, input, cipher, size))
                }
            }
            val plain = if (cipher == null) body.also { assertEquals(it.size.toLong(), size.element) }
            else Cipher.getInstance(aes).apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(cipher.iv)) }.doFinal(body)
            assertArrayEquals(file.readBytes(), plain)
            // Sending refreshes the tracker's last active time.
            assertTrue(tracker.lastActiveTime >= sent)
            // Raised while sending, released after.
            assertEquals(1, during)
            assertEquals(0, tracker.openCounts[file.absolutePath])
            assertFalse(tracker.isBusy())
        }
        server.stop(0)
    }

    @Test
    fun failureReporterReportsInsteadOfThrowing() {
        // A failure of the block, cancellation too, goes to MainService.reportError under its key.
        val session = Robolectric.buildService(MainService::class.java).create().get().clientSession
        runBlocking {
            // A block that throws an IOException, and one that throws a CancellationException,
            // both end up logged under the MainService tag. Neither failure escapes runBlocking.
            FailureReporter(this, { throw IOException("down") }, session, "fetch")
            FailureReporter(this, { throw CancellationException("stop") }, session, "cancelled")
        }
        // The log messages are the keys, in the order the reporters were created.
        assertEquals(listOf("fetch", "cancelled"), ShadowLog.getLogsForTag("MainService").map { it.msg })
    }
}
