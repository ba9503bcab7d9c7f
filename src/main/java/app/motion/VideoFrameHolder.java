package app.motion;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

// TODO(motion)
public final class VideoFrameHolder implements AnalyzerFrame {
    public final VideoFrame frame;

    public VideoFrameHolder(VideoFrame frame) {
        this.frame = frame;
    }

    @Override
    public void retain() {
    }

    @Override
    public int getHeight() {
        return frame.getRotatedHeight();
    }

    @Override
    public int getRotation() {
        return frame.getRotation();
    }

    @Override
    public int getWidth() {
        return frame.getRotatedWidth();
    }

    @Override
    public ByteBuffer getBuffer() {
        return null;
    }

    @Override
    public int getPixelStride() {
        return 0;
    }

    @Override
    public float getExposure() {
        return 0;
    }

    @Override
    public int getRowStride() {
        return 0;
    }

    @Override
    public FrameFormat getFormat() {
        return FrameFormat.RGB;
    }

    @Override
    public void release() {
    }
}
