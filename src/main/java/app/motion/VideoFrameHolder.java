package app.motion;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.CustomCameraVideoCapturer;
import org.webrtc.VideoFrame;

/**
 * The analyzer's frame over a webrtc frame. It holds the frame from onFrame on and lets go of it
 * once its own release and one per retain have come; releases after that do nothing.
 */
public final class VideoFrameHolder implements AnalyzerFrame {
    public final VideoFrame frame;
    private final AtomicInteger references = new AtomicInteger(1);

    public VideoFrameHolder(VideoFrame frame) {
        this.frame = frame;
        frame.retain();
    }

    @Override
    public void retain() {
        references.incrementAndGet();
    }

    @Override
    public int getHeight() {
        return frame.getBuffer().getHeight();
    }

    @Override
    public int getRotation() {
        return frame.getRotation();
    }

    @Override
    public int getWidth() {
        return frame.getBuffer().getWidth();
    }

    /** The luma plane of an I420 frame. */
    @Override
    public ByteBuffer getBuffer() {
        return frame.getBuffer() instanceof VideoFrame.I420Buffer ? ((VideoFrame.I420Buffer) frame.getBuffer()).getDataY() : null;
    }

    /** The texture name of a texture frame, 0 for others. */
    @Override
    public int getTextureId() {
        return frame.getBuffer() instanceof VideoFrame.TextureBuffer ? ((VideoFrame.TextureBuffer) frame.getBuffer()).getTextureId() : 0;
    }

    /** The exposure time the capturer reports for the frame, 0 when automatic. */
    @Override
    public float getExposure() {
        return frame instanceof CustomCameraVideoCapturer.CameraFrame ? ((CustomCameraVideoCapturer.CameraFrame) frame).exposure : 0;
    }

    @Override
    public int getRowStride() {
        return frame.getBuffer() instanceof VideoFrame.I420Buffer ? ((VideoFrame.I420Buffer) frame.getBuffer()).getStrideY() : 0;
    }

    @Override
    public FrameFormat getFormat() {
        if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return FrameFormat.I420;
        }
        return ((VideoFrame.TextureBuffer) frame.getBuffer()).getType() == VideoFrame.TextureBuffer.Type.OES ? FrameFormat.OES : FrameFormat.RGB;
    }

    @Override
    public void release() {
        if (references.decrementAndGet() == 0) {
            frame.release();
        }
    }
}
