/*
 * Exercises RecordingManager through a real MainService under Robolectric: turning finished
 * segments into sessions with manifests, gating segment starts, enforcing size and free-space
 * limits, reporting stats to observers, exporting and cancelling jobs, and recovering or migrating
 * what is on disk. Every segment is a copy of one ffmpeg-made MPEG-TS template, so sizes are
 * checked against template.length(). Free space comes from ShadowStatFs, registered before each
 * service is built. The service helper waits until recovery threads have finished, so every test
 * starts from a settled manager, and a second service on the same directory tests recovery.
 */
package app.recording

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import app.motion.DetectorState
import app.norreto.MainService
import app.norreto.SetupActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Durations and positions are in microseconds, so s1 is one second; the legacy playlist's
     * EXTINF 1.0 becomes s1 and 1.5 becomes 1_500_000.
     */
    private val s1 = 1_000_000L

    /**
     * stderr is merged into stdout, and all output is read before waiting, so a chatty process
     * cannot block on a full pipe.
     */
    private fun run(vararg args: String): String =
        ProcessBuilder(*args).redirectErrorStream(true).start().let { p -> p.inputStream.reader().readText().also { p.waitFor() } }

    /**
     * This makes a one-second 64x48 test pattern at 10 fps, once per test instance because it is
     * lazy.
     */
    private val template by lazy {
        File(app.cacheDir, "t.ts").also { run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-f", "mpegts", it.path) }
    }

    /**
     * The wait polls every 5 ms; check throws IllegalStateException once 30 s have passed without
     * the condition holding.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!cond()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /** MainService with [freeMb] MB free, once its recovery has run. */
    private fun service(freeMb: Int = 1000): MainService {
        // With ShadowStatFs's 4096-byte blocks, 256 blocks make one MiB. For example, freeMb 1000
        // gives 256000 free blocks, which is 1000 * 256 * 4096 bytes, the figure the stats test
        // expects.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, freeMb * 256, freeMb * 256)
        val s = Robolectric.buildService(MainService::class.java).create().get()
        // The service counts as ready once the recording directory exists and no thread has a
        // SegmentRecoveryTask frame on its stack.
        until {
            s.recordingManager.recordingDir.exists() && Thread.getAllStackTraces().values
                .none { t -> t.any { it.className.startsWith(SegmentRecoveryTask::class.java.name) } }
        }
        return s
    }

    /**
     * copyTo without overwrite throws if the target exists, so segment names must be unique in the
     * directory.
     */
    private fun RecordingManager.seg(name: String) = template.copyTo(File(recordingDir, name))
    private fun RecordingManager.feed(name: String, ts: Long, pos: Long, dur: Long = s1) = onSegmentComplete(seg(name), ts, pos, dur)
    private fun MainService.stop() = onStartCommand(Intent(MainService.ACTION_STOP_CAPTURE), 0, 1)
    /**
     * sessions is read under the manager's monitor.
     */
    private fun RecordingManager.ids() = synchronized(this) { sessions.map { (it as RecordingSession).id } }
    /**
     * Passing false asks for the changes since the observer's last call, which come under "c".
     */
    private fun RecordingManager.delta(observer: Int) = getStats(observer, false)["c"] as Map<*, *>

    @Test
    fun segmentsBecomeSessionsWithManifests() {
        val s = service()
        val m = s.recordingManager
        // Observer 7 takes a snapshot now, so later deltas report only changes.
        m.getStats(7, true)
        m.feed("a.ts", 1000, 0)
        m.feed("b.ts", 2000, 500_000)
        assertEquals(listOf("rs"), m.ids())
        assertEquals(File(m.recordingDir, "rs.jpg"), s.pipeline.analyzer.thumbnailFile)
        val loaded = RecordingSession.load(File(m.recordingDir, "rs.m3u8"), m.manifestWriter)
        // The second segment is placed at offset s1, after the first one-second segment.
        assertEquals(listOf(0L, s1), loaded.segments.map { it.offset })
        // For example, two one-second segments give a duration of 2 * s1, a size of twice the
        // template, and a count of 2.
        assertEquals(listOf(2 * s1, 2 * template.length(), 2L), listOf(loaded.duration, loaded.getSize(), loaded.segmentCount.toLong()))
        assertEquals(2, (m.delta(7)["rs"] as Map<*, *>)["segments"])
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
        s.stop()
        // Stopping capture sends ACTION_STOP_CAPTURE_RESPONSE to the activity, and the next
        // segment at position 0 opens a second session.
        assertEquals(SetupActivity.ACTION_STOP_CAPTURE_RESPONSE, shadowOf(app).nextStartedActivity.action)
        m.feed("c.ts", 3000, 0)
        assertEquals(listOf("rs", "2bc"), m.ids())
    }

    @Test
    fun canStartSegmentLimitsWhenArmed() {
        val s = service()
        val m = s.recordingManager
        m.feed("a.ts", 1000, 0, 60 * s1 + 1)
        assertTrue(m.canStartSegment(2000, 0))
        m.analyzer.state = DetectorState.ARMED
        // Once the analyzer is ARMED after a segment longer than 60 s, a new segment is refused;
        // stopping capture allows it again.
        assertFalse(m.canStartSegment(2000, 0))
        s.stop()
        assertTrue(m.canStartSegment(2000, 0))
        // After motion, a segment may start at position 30 * s1 but not one microsecond later.
        s.onMotionDetected()
        m.feed("b.ts", 3000, 0, 30 * s1)
        assertTrue(m.canStartSegment(4000, 30 * s1))
        m.feed("c.ts", 4000, 30 * s1, 1)
        assertFalse(m.canStartSegment(5000, 30 * s1 + 1))
    }

    @Test
    fun sizeLimitDropsSmallFinishedSessions() {
        val s = service()
        val m = s.recordingManager
        m.feed("a.ts", 1000, 0)
        s.stop()
        m.feed("b.ts", 2000, 0)
        m.getStats(7, true)
        // The limit is one byte above a single segment. The finished first session is dropped, and
        // the live one stays.
        m.setSizeLimit(template.length() + 1)
        assertEquals(listOf("1jk"), m.ids())
        // Removed sessions appear in an observer's delta with the value false.
        assertEquals(mapOf("rs" to false), m.delta(7))
        // Only the live session's segment and its manifest remain; the dropped session's files are
        // gone.
        assertEquals(listOf("b.ts", "1jk.m3u8"), m.recordingDir.list()!!.sorted().reversed())
    }

    @Test
    fun removingTheLiveSessionDropsItsNextSegment() {
        val m = service().recordingManager
        m.feed("a.ts", 1000, 0)
        m.getStats(7, true)
        // Removing the live session deletes all of its files, and a later segment continuing its
        // position is refused and dropped. A segment at position 0 starts a new session.
        m.removeSession("rs")
        assertEquals(0, m.recordingDir.list()!!.size)
        assertEquals(mapOf("rs" to false), m.delta(7))
        assertFalse(m.canStartSegment(2000, s1))
        m.feed("b.ts", 2000, s1)
        assertEquals(0, m.recordingDir.list()!!.size)
        m.feed("c.ts", 3000, 0)
        assertEquals(listOf("2bc"), m.ids())
    }

    @Test
    fun statsGiveSnapshotThenDeltas() {
        val m = service().recordingManager
        m.feed("a.ts", 1000, 0)
        val snapshot = m.getStats(3, true)
        // The snapshot names the current session, sets "d" false, lists every session under "c",
        // and gives free space in bytes under "space".
        assertEquals(listOf("rs", false), listOf(snapshot["currently"], snapshot["d"]))
        assertEquals(setOf("rs"), (snapshot["c"] as Map<*, *>).keys)
        assertEquals(1000 * 256 * 4096L, (snapshot["space"] as Array<*>)[0])
        // A second snapshot right away has an empty "c": it reports only what changed since the
        // observer's last call.
        assertEquals(emptyMap<Any, Any>(), m.getStats(3, true)["c"])
        m.feed("b.ts", 2000, s1)
        assertEquals(2, ((m.getStats(3, true)["c"] as Map<*, *>)["rs"] as Map<*, *>)["segments"])
        assertEquals(emptyMap<Any, Any>(), m.delta(3))
        m.resetMigrationObservers()
        // resetMigrationObservers sets "d" true for an observer. Once observer 3 has been removed,
        // it is treated as new and gets "d" false.
        assertEquals(true, m.getStats(1, false)["d"])
        m.removeObserver(3)
        assertEquals(false, m.getStats(3, false)["d"])
    }

    @Test
    fun exportJoinsSegmentsAndCancels() {
        val m = service().recordingManager
        for (i in 0..2) m.feed("$i.ts", 1000L + i, i * s1)
        val out = Uri.fromFile(File(app.filesDir, "out.mp4"))
        // Asking to export a session id that does not exist returns -1.
        assertEquals(-1, m.updateSessionUri(out, "none"))
        val tracker = m.fileTracker.value
        // Holding the tracker keeps both jobs pending: their ends wait for its monitor.
        val other = File(app.filesDir, "other.mp4")
        val (job, cancelled) = synchronized(tracker) {
            val job = m.updateSessionUri(out, "rs")
            // While a job is pending, its progress is a number from 0 to 999 with no result yet.
            assertEquals(null, m.getProgress(job).second)
            assertTrue(m.getProgress(job).first as Int in 0..999)
            val cancelled = m.updateSessionUri(Uri.fromFile(other), "rs")
            // Cancelling a pending job returns the PENDING code.
            assertEquals(FallbackConfig.PENDING.code, m.cancelSession(cancelled))
            job to cancelled
        }
        // The wait lasts until both jobs have left the 0 to 999 progress range.
        until { m.getProgress(job).first as Int !in 0..999 && m.getProgress(cancelled).first as Int !in 0..999 }
        assertEquals(FallbackConfig.DONE.code to out.toString(), m.getProgress(job))
        val duration = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out.path!!)
        // The three one-second segments joined together must probe as three seconds, within 0.2.
        assertEquals(3.0, duration.trim().toDouble(), 0.2)
        // The cancelled job reports CANCELLED and leaves no output file behind.
        assertEquals(FallbackConfig.CANCELLED.code, m.getProgress(cancelled).first)
        assertFalse(other.exists())
        // Cancelling an unknown job id returns -6.
        assertEquals(-6, m.cancelSession(99))
    }

    @Test
    fun lowSpaceTrimsEverySegmentUnlessFilesAreBusy() {
        val s = service()
        val m = s.recordingManager
        m.feed("a.ts", 1000, 0)
        s.stop()
        m.feed("b.ts", 2000, 0)
        m.getStats(7, true)
        // This drops free space to 100 blocks of 4096 bytes.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 100, 100)
        val tracker = m.fileTracker.value
        val b = File(m.recordingDir, "b.ts")
        // One open reference marks b.ts as busy, and while it is busy the new segment trims
        // nothing, so all five files remain.
        synchronized(tracker) { tracker.openCounts[b.absolutePath] = 1 }
        m.feed("c.ts", 3000, s1)
        assertEquals(5, m.recordingDir.list()!!.size)
        tracker.release(b)
        // Releasing twice after a single open leaves the count at 0, not below it.
        tracker.release(b)
        assertEquals(0, tracker.openCounts[b.absolutePath])
        m.feed("d.ts", 4000, 2 * s1)
        // Once no file is busy, the next segment under low space removes every session and file,
        // and the observer sees both sessions as removed.
        assertEquals(emptyList<String>(), m.ids())
        assertEquals(0, m.recordingDir.list()!!.size)
        assertEquals(mapOf("rs" to false, "1jk" to false), m.delta(7))
    }

    @Test
    fun newManagerRecoversSessionsFromManifests() {
        val s = service()
        val m = s.recordingManager
        val t = 1_700_000_000_000L
        m.feed("a.ts", t, 0)
        m.feed("b.ts", t + 1000, s1)
        s.stop()
        m.feed("c.ts", t + 5000, 0)
        // The values compared are each session's id, duration, total bytes, segment count and
        // exposure.
        fun RecordingManager.info() = synchronized(this) {
            sessions.map { (it as RecordingSession).run { listOf(id, duration, totalBytes, segmentCount, exposure) } }
        }
        val before = m.info()
        // A second service on the same directory rebuilds both sessions from their manifests, with
        // equal values, all of them finished.
        val m2 = service().recordingManager
        until { m2.info().size == 2 }
        assertEquals(before, m2.info())
        assertTrue(m2.sessions.all { (it as RecordingSession).finished })
    }

    @Test
    fun goneSegmentFilesLeaveTheSession() {
        val s = service()
        val m = s.recordingManager
        m.feed("a.ts", 1000, 0, 3 * s1)
        m.feed("b.ts", 2000, 3 * s1, 2 * s1)
        File(m.recordingDir, "a.ts").delete()
        // A deleted segment file no longer counts toward the session's reported size.
        assertEquals(template.length(), ((m.getStats(7, true)["c"] as Map<*, *>)["rs"] as Map<*, *>)["size"])
        s.stop()
        val m2 = service().recordingManager
        until { m2.sessions.size == 1 }
        val r = m2.sessions.single() as RecordingSession
        // When the manifest is recovered, the missing segment is left out, along with its
        // duration.
        assertEquals(listOf("b.ts"), r.segments.map { it.file.name })
        assertEquals(listOf(2 * s1, template.length()), listOf(r.duration, r.getSize()))
    }

    @Test
    fun legacyPlaylistIsMigrated() {
        val dir = File(app.filesDir, "rec").apply { mkdirs() }
        template.copyTo(File(dir, "a.ts"))
        // b.mp4 is a remux of the template, while the playlist names b.ts.
        run("ffmpeg", "-v", "error", "-i", template.path, "-c", "copy", File(dir, "b.mp4").path)
        val playlist = File(dir, "2020-01-01_00-00-00.m3u8")
        playlist.writeText("#EXTM3U\n#EXTINF:1.0,\na.ts\n#EXTINF:1.5,\nb.ts\n")
        val m = service().recordingManager
        // Migration is complete when one session exists and migrationProgress is null, both read
        // under the manager's monitor.
        until { synchronized(m) { m.sessions.size == 1 && m.migrationProgress == null } }
        val session = m.sessions.single() as RecordingSession
        // The EXTINF durations of 1.0 and 1.5 become s1 and 1_500_000.
        assertEquals(listOf(s1, 1_500_000L), session.segments.map { it.duration })
        // After migration, only the playlist, a.ts and b.ts remain, and the playlist loads as a
        // manifest with two segments.
        assertEquals(listOf("2020-01-01_00-00-00.m3u8", "a.ts", "b.ts"), dir.list()!!.sorted())
        assertEquals(2, RecordingSession.load(playlist, m.manifestWriter).segments.size)
        // Observer -1 still receives the "space" entry.
        assertTrue(m.getStats(-1, false).containsKey("space"))
    }

    @Test
    fun recoveryDropsBrokenPlaylistsAndKeepsUnreadableManifests() {
        val dir = File(app.filesDir, "rec").apply { mkdirs() }
        template.copyTo(File(dir, "a.ts"))
        File(dir, "b.mp4").writeText("junk")
        File(dir, "1.jpg").writeText("")
        // 1.m3u8 names a missing segment, 2.m3u8 points at a junk file, and 3.m3u8 is a manifest
        // with no segment file on disk.
        File(dir, "1.m3u8").writeText("#EXTINF:1.0,\na.ts\n#EXTINF:1.0,\nmissing.ts\n")
        File(dir, "2.m3u8").writeText("#EXTINF:1.0,\nb.ts\n")
        File(dir, "3.m3u8").writeText("#EXTM3U\n#X-SESSION:CAPTURE_START,1.0\n#EXTINF:1.0,x\nc.ts\n")
        val m = service().recordingManager
        until { !File(dir, "2.m3u8").exists() && m.migrationProgress == null }
        // Recovery deletes the broken playlists, the junk and the empty thumbnail, but keeps the
        // unreadable manifest and loads no session.
        assertEquals(listOf("3.m3u8"), dir.list()!!.toList())
        // Two errors are logged under the MainService tag: one for the manifest and one for the
        // migration.
        assertEquals(listOf("manifest init", "v47 migration"), ShadowLog.getLogsForTag("MainService").map { it.msg })
        assertTrue(m.sessions.isEmpty())
    }
}
