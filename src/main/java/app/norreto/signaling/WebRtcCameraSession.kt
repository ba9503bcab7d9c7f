package app.norreto.signaling

import android.graphics.Matrix
import android.opengl.GLES20
import app.motion.CameraHost
import app.motion.GlUtil
import org.webrtc.CustomCameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The camera: its capturer, whose exposure night mode sets, and the video processor between the
 * capturer and the analyzer, whose brightness night mode sets.
 */
class WebRtcCameraSession(val eglBase: EglBase) : CameraHost {
    @JvmField
    var capturer: CustomCameraVideoCapturer? = null

    @JvmField
    val videoProcessor = ToneMapper()

    /**
     * Lifts each frame by brightness through the tone-map shader into a new texture frame, on the
     * capturer's thread and GL context. Brightness 1 passes frames through.
     */
    class ToneMapper : VideoProcessor {
        @JvmField
        var brightness = 1.0f
        private var sink: VideoSink? = null
        private var program = 0
        private var framebuffer = 0
        // Output textures that their frames' holders have let go of, for reuse
        private val freeTextures = ConcurrentLinkedQueue<Int>()

        // Program (for the camera's texture type), framebuffer and vertex state belong to the new
        // capture thread's context
        override fun onCapturerStarted(success: Boolean) {
            program = 0
        }

        override fun onCapturerStopped() {}

        override fun onFrameCaptured(frame: VideoFrame) {
            val lift = brightness
            if (lift == 1.0f) {
                sink?.onFrame(frame)
                return
            }
            val input = frame.buffer as VideoFrame.TextureBuffer
            val ids = IntArray(1)
            if (program == 0) {
                program = GlUtil.createFragmentProgram(GlUtil.createToneMapShader(input.type == VideoFrame.TextureBuffer.Type.OES))
                GlUtil.createQuadVertexBuffer(0f, 0f)
                GLES20.glGenFramebuffers(1, ids, 0)
                framebuffer = ids[0]
            }
            val texture = freeTextures.poll() ?: ids.also { GLES20.glGenTextures(1, it, 0) }[0]
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, input.width, input.height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0
            )
            GLES20.glUseProgram(program)
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "brightness"), lift)
            GLES20.glBindTexture(input.type.glTarget, input.textureId)
            GLES20.glEnableVertexAttribArray(0)
            GlUtil.drawFullScreen(input.width, input.height)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glFinish()
            val lifted = CustomCameraVideoCapturer.CameraFrame(
                TextureBufferImpl(
                    input.width, input.height, VideoFrame.TextureBuffer.Type.RGB, texture, Matrix(), null, null,
                    Runnable { freeTextures.add(texture) }
                ),
                frame.rotation, frame.timestampNs, (frame as? CustomCameraVideoCapturer.CameraFrame)?.exposure ?: 0L
            )
            sink?.onFrame(lifted)
            lifted.release()
        }

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }
    }
}
