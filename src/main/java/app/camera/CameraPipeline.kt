package app.camera

import app.motion.MotionAnalyzer
import app.norreto.MainService
import app.norreto.signaling.WebRtcCameraSession
import org.webrtc.EglBase

// TODO(camera)
class CameraPipeline(service: MainService) {
    @JvmField
    val eglBase: EglBase = EglBase.create()

    @JvmField
    val camera = WebRtcCameraSession(eglBase)

    @JvmField
    val analyzer = MotionAnalyzer(eglBase.eglBaseContext, service, service, camera)

    fun start() {
    }

    fun stop() {
    }
}
