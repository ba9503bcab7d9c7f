package app.norreto.signaling

import app.motion.CameraHost
import org.webrtc.CustomCameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

// TODO(camera)
class WebRtcCameraSession(val eglBase: EglBase) : CameraHost {
    @JvmField
    var capturer: CustomCameraVideoCapturer? = null

    @JvmField
    val videoProcessor = ToneMapper()

    class ToneMapper : VideoProcessor {
        @JvmField
        var brightness = 1.0f
        private var sink: VideoSink? = null

        override fun onCapturerStarted(success: Boolean) {}

        override fun onCapturerStopped() {}

        override fun onFrameCaptured(frame: VideoFrame) {
            sink?.onFrame(frame)
        }

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }
    }
}
