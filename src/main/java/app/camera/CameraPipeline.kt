package app.camera

import app.motion.MotionAnalyzer
import app.norreto.MainService
import app.norreto.signaling.WebRtcCameraSession
import org.webrtc.CustomCameraVideoCapturer
import org.webrtc.EglBase
import util.ViewHost

/**
 * MainService's camera side: the root EGL context, the camera session and the motion analyzer
 * that the camera's frames feed.
 */
class CameraPipeline(private val service: MainService) {
    @JvmField
    val eglBase: EglBase = EglBase.create()

    @JvmField
    val camera = WebRtcCameraSession(eglBase)

    @JvmField
    val analyzer = MotionAnalyzer(eglBase.eglBaseContext, service, service, camera)

    /** Starts capture: capturer → video processor → analyzer. Throws if the camera can't start. */
    fun start() {
        stop()
        val capturer = CustomCameraVideoCapturer(eglBase.eglBaseContext)
        val prefs = ViewHost.getPreferences(service)
        analyzer.motionEnabled = prefs.getBoolean("motion_enabled", true)
        analyzer.nightModeEnabled = prefs.getBoolean("night_mode_enabled", true)
        analyzer.baseIso = capturer.baseIso
        analyzer.minIso = capturer.isoRange.lower
        analyzer.maxIso = capturer.isoRange.upper
        analyzer.minExposureMs = capturer.exposureRangeMs.lower
        analyzer.maxExposureMs = capturer.exposureRangeMs.upper
        camera.videoProcessor.setSink(analyzer)
        capturer.initialize(null, service, camera.videoProcessor)
        capturer.startCapture(640, 480, 30)
        camera.capturer = capturer
    }

    fun stop() {
        camera.capturer?.run {
            stopCapture()
            dispose()
        }
        camera.capturer = null
    }
}
