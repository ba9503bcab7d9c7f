package app.motion

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLES30
import app.motion.DetectorState.ARMED
import app.motion.DetectorState.COOLING_DOWN
import app.motion.DetectorState.SOFT_RESET
import app.norreto.MainService
import app.recording.TriggerType.CAPTURE_START
import app.recording.TriggerType.MOTION_DETECTION
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.webrtc.CustomCameraVideoCapturer
import setup.StreamState
import org.webrtc.EglBase
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MotionTest {
    @get:Rule
    val dir = TemporaryFolder()
    lateinit var ctl: ServiceController<MainService>
    val s get() = ctl.get()
    val a get() = s.pipeline.analyzer
    val trigger get() = s.recordingManager.incomingTrigger
    var ts = 0L
    val at = Semaphore(0)
    val go = Semaphore(0)
    val released = AtomicInteger()
    var loop: Thread? = null

    // Checks of 8 pixels in v and v / 2, swapped in a square when changed; lit: only the top-left lit
    fun scene(v: Int, changed: Boolean = false, lit: Boolean = false) = Bitmap.createBitmap(IntArray(64 * 48) {
        val x = it % 64
        val y = it / 64
        val c = if (lit) (if (x < 32 && y < 24) 255 else 0)
        else if ((x / 8 + y / 8 + (if (changed && x in 16..39 && y in 8..31) 1 else 0)) % 2 == 0) v else v / 2
        Color.rgb(c, c, c)
    }, 64, 48, Bitmap.Config.ARGB_8888)

    fun service(intent: Intent = Intent()) {
        System.setProperty("camera.images", File(dir.root, "cam").path)
        ctl = Robolectric.buildService(MainService::class.java, intent).create()
        a.motionEnabled = true
    }

    // The camera shows the scene next: written beside its folder, then moved in
    fun show(name: String, b: Bitmap) {
        val f = File(dir.root, name)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir.root, "cam").mkdir()
        f.renameTo(File(dir.root, "cam/$name"))
    }

    // Starts MainService as SetupActivity does
    fun wakeUp() {
        service(Intent().setAction("wake_up").putExtra("is_fg", true))
        ctl.startCommand(0, 1)
    }

    @After
    fun end() {
        ctl.destroy()
    }

    fun until(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!f()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(2)
        }
    }

    fun tex(b: Bitmap): Int {
        EglBase.create(s.pipeline.eglBase.eglBaseContext).run { createDummyPbufferSurface(); makeCurrent() }
        return CustomCameraVideoCapturer.texture(b)
    }

    // A frame whose processing fails (bad) or waits for go (hold) as it starts
    inner class Buf(t: Int, var hold: Boolean, val bad: Boolean) :
        TextureBufferImpl(64, 48, VideoFrame.TextureBuffer.Type.RGB, t, Matrix(), null, null, Runnable { released.incrementAndGet() }) {
        override fun getWidth(): Int {
            check(!bad)
            if (hold) {
                hold = false
                loop = Thread.currentThread()
                at.release()
                go.acquire()
            }
            return 64
        }
    }

    fun feed(t: Int = 0, hold: Boolean = false, bad: Boolean = false, rot: Int = 0, gapMs: Long = 100) {
        ts += gapMs * 1000000
        VideoFrame(Buf(t, hold, bad), rot, ts).let { a.onFrame(it); it.release() }
    }

    fun feed(n: Int, t: Int) = repeat(n) { until { a.frameQueue.size < 5 }; feed(t) }

    // f's value once all frames fed before are done
    fun sync(t: Int, f: () -> Any = { a.state }): Any {
        feed(t, hold = true)
        at.acquire()
        return f().also { go.release() }
    }

    fun night(): CustomCameraVideoCapturer {
        a.nightModeEnabled = true
        a.baseIso = 100
        a.minIso = 100
        a.maxIso = 3200
        return CustomCameraVideoCapturer(null).also { s.pipeline.camera.capturer = it }
    }

    @Test
    fun intake() {
        service()
        feed(hold = true)
        at.acquire()
        feed(gapMs = 50)
        repeat(7) { feed() }
        // Six queue up behind the held frame; the one within 100 ms and the one over the cap are let go
        assertEquals(6, a.frameQueue.size)
        assertEquals(2, released.get())
        go.release()
        until { released.get() == 9 }
    }

    @Test
    fun detection() {
        service()
        val still = tex(scene(200))
        feed(still)
        feed(a.coolingFrames - 1, still)
        assertEquals(COOLING_DOWN, sync(still))
        assertEquals(ARMED, sync(tex(scene(200, true))))
        until { trigger == MOTION_DETECTION }
        assertEquals(COOLING_DOWN, a.state)
    }

    @Test
    fun gpuBuffers() {
        service()
        tex(scene(200))
        // The counter reset makes no new buffer when one is bound
        assertEquals(GlUtil.resetCounterBuffer(), GlUtil.resetCounterBuffer())
        // At a width that is no multiple of 8, the codes past the last pixel stay as they were
        GlUtil.createComputeProgram(GlUtil.buildAdaptiveShader(60, 48, 0.1f, "s", "r"))
        val n = 60 * 48
        (1..3).forEach { GlUtil.createStorageBuffer(it, n * 4 + 16) }
        GLES20.glBufferData(37074, n * 4 + 16, IntBuffer.wrap(IntArray(n + 4) { 1000 }), GLES30.GL_DYNAMIC_READ)
        GlUtil.dispatchCompute(60, 48)
        val past = (GLES30.glMapBufferRange(37074, n * 4, 16, 1) as ByteBuffer).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        assertEquals(List(4) { 1000 }, List(4) { past[it] })
    }

    @Test
    fun resets() {
        service()
        val cam = night()
        val still = tex(scene(200))
        val moved = tex(scene(200, true))
        val dark = tex(scene(20))
        feed(300, still)
        // Full: the quiet count starts again
        a.requestFullReset()
        feed(a.coolingFrames - 1, still)
        assertEquals(COOLING_DOWN, sync(still))
        // Soft: changes are ignored for 41 frames
        a.requestSoftReset()
        feed(1, moved)
        feed(39, still)
        assertEquals(SOFT_RESET, sync(still))
        assertEquals(ARMED, sync(still))
        assertEquals(CAPTURE_START, trigger)
        // Night mode: exposure starts again from its least
        feed(20, dark)
        val exposure = sync(dark) { cam.exposure } as Long
        a.requestNightModeReset()
        feed(1, dark)
        assertTrue((sync(dark) { cam.exposure } as Long) < exposure)
    }

    @Test
    fun thumbnail() {
        service()
        val f = File(dir.root, "t.jpg")
        a.thumbnailFile = f
        feed(tex(scene(0, lit = true)), rot = 90)
        until { a.thumbnailFile == null }
        // Turned clockwise: the lit top-left is now top-right
        val b = BitmapFactory.decodeFile(f.path)
        assertEquals(48, b.width)
        assertEquals(64, b.height)
        assertTrue(Color.red(b.getPixel(40, 8)) > 200 && Color.red(b.getPixel(8, 8)) < 50)
    }

    @Test
    fun nightMode() {
        show("a.png", scene(20))
        wakeUp()
        val cam = s.pipeline.camera.capturer!!
        val tone = s.pipeline.camera.videoProcessor
        until { tone.brightness > 8 && cam.iso > 0 && a.lastExposure > 0 }
        // The frames the analyzer gets are lifted: its thumbnail is brighter than the scene
        val f = File(dir.root, "t.jpg")
        a.thumbnailFile = f
        until { a.thumbnailFile == null }
        assertTrue(Color.red(BitmapFactory.decodeFile(f.path).getPixel(4, 4)) > 50)
        show("b.png", scene(200))
        until { tone.brightness == 1f && cam.exposure == 0L && cam.iso == 0 }
    }

    @Test
    fun crashes() {
        service()
        val cam = night()
        cam.setExposureMode(9, 9)
        s.pipeline.camera.videoProcessor.brightness = 2f
        feed(bad = true)
        until { a.failureCount == 1 }
        // A good frame clears the count
        feed()
        until { a.failureCount == 0 }
        repeat(3) {
            feed(bad = true)
            until { a.failureCount == it + 1 }
        }
        until { ShadowLog.getLogsForTag("MainService").any { it.throwable.message == "Cannot recover" } }
        assertEquals(0L, cam.exposure)
        assertEquals(1f, s.pipeline.camera.videoProcessor.brightness)
    }

    @Test
    fun destroyEndsAnalyzerThread() {
        service()
        sync(0)
        ctl.destroy()
        until { !loop!!.isAlive }
    }

    @Test
    fun cameraColours() {
        fun solid(c: Int) = Bitmap.createBitmap(IntArray(64 * 48) { c }, 64, 48, Bitmap.Config.ARGB_8888)
        show("a.png", solid(Color.rgb(200, 40, 40)))
        wakeUp()
        val f = File(dir.root, "t.jpg")
        fun thumb() = a.run { thumbnailFile = f; until { thumbnailFile == null } }.let { BitmapFactory.decodeFile(f.path).getPixel(4, 4) }
        assertTrue(thumb().let { Color.red(it) > Color.blue(it) + 100 })
        // A picture that is still being written is shown once it is whole
        val b = File(dir.root, "cam/b.png")
        b.createNewFile()
        Thread.sleep(200)
        b.outputStream().use { solid(Color.rgb(40, 40, 200)).compress(Bitmap.CompressFormat.PNG, 100, it) }
        until { thumb().let { Color.blue(it) > Color.red(it) + 100 } }
    }

    @Test
    fun capture() {
        show("a.png", scene(200))
        wakeUp()
        val status = shadowOf(s.application).nextStartedActivity
        assertEquals(listOf(StreamState.STREAMING, null), listOf("status", "error").map { status.getSerializableExtra(it) })
        until { a.state == ARMED }
        show("b.png", scene(200, true))
        until { trigger == MOTION_DETECTION }
    }
}
