package app.norreto.signaling

import android.content.Intent
import android.util.Base64
import app.norreto.MainService
import app.norreto.SetupActivity
import app.recording.FileUsageTracker
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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
import setup.StreamState
import standin.SignalingServer
import util.ViewHost
import java.io.File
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
        ViewHost.getPreferences(app).edit().putString("servers", servers).commit()
        val service = Robolectric.buildService(
            MainService::class.java, Intent().setAction("connect").putExtra("is_fg", true)
        ).create().startCommand(0, 1).get()
        val got = mutableListOf<Intent>()
        val end = System.currentTimeMillis() + 30000
        while (got.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedActivity?.let { got += it } ?: Thread.sleep(20)
        }
        assertEquals(SetupActivity::class.java.name, got[0].component!!.className)
        assertEquals(listOf(StreamState.STARTING, expected), got.map { it.getSerializableExtra("status") })
        return service
    }

    @Test
    fun connectAsksEveryServerAndTakesTheFastestAnswering() {
        // M1, N1, N2: a slow server that answers 303 with its list, one that refuses the list.
        val slow = SignalingServer(listOf("peer.example.net"), 303, 300)
        val refusing = SignalingServer(listStatus = 503)
        val session = connect("${refusing.address},${slow.address}", StreamState.CONNECTED).clientSession
        assertEquals(setOf(slow.address), session.servers)
        assertEquals(5000, session.serverPings[refusing.address])
        assertTrue(session.serverPings[slow.address]!! in 300 until 5000)
        assertTrue(session.serverPings.containsKey("peer.example.net"))
        assertEquals(null, session.serverPings["peer.example.net"])
        assertFalse(session.ipv6Support.element)
        slow.stop()
        refusing.stop()
        // Every server down: the activity gets FAILED_CONNECTION.
        val down = connect("${refusing.address},${slow.address}", StreamState.FAILED_CONNECTION).clientSession
        assertEquals(mapOf(refusing.address to 5000, slow.address to 5000), down.serverPings)
    }
}
