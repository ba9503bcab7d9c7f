// Stand-in for the camera device behind CustomCameraVideoCapturer (no registry serves it). It shows
// the images of the folder named by the system property "camera.images" in name order, one more
// each time a file is added, the last staying on, as RGB texture frames on a context shared with the
// root EGL context. Pacing and timestamps follow SystemClock (Robolectric's clock under tests).
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Range;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CustomCameraVideoCapturer implements VideoCapturer {
    /** Set by setExposureMode: exposure time and ISO, 0 and 0 for automatic. */
    public volatile long exposure;
    public volatile int iso;
    private final EglBase.Context sharedContext;
    private CapturerObserver observer;
    private Thread thread;
    private volatile boolean running;

    /** A frame with the exposure time it was taken with (0 when automatic). */
    public static class CameraFrame extends VideoFrame {
        public final long exposure;

        public CameraFrame(Buffer buffer, int rotation, long timestampNs, long exposure) {
            super(buffer, rotation, timestampNs);
            this.exposure = exposure;
        }
    }

    public CustomCameraVideoCapturer(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }

    public void setExposureMode(long exposure, int iso) {
        this.exposure = exposure;
        this.iso = iso;
    }

    public int getBaseIso() {
        return 100;
    }

    public Range<Integer> getIsoRange() {
        return new Range<>(100, 3200);
    }

    public Range<Float> getExposureRangeMs() {
        return new Range<>(10f, 250f);
    }

    /** A new texture holding the bitmap, on the current context; row 0 is the image's top row. */
    public static int texture(Bitmap bitmap) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // R,G,B,A bytes from the bitmap's ARGB colours, whatever its native byte order
        int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer pixels = ByteBuffer.allocate(colors.length * 4);
        for (int color : colors) {
            pixels.putInt(color << 8 | color >>> 24);
        }
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels.rewind());
        GLES20.glFinish();
        return texture[0];
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        File folder = new File(System.getProperty("camera.images", "images"));
        if (!folder.isDirectory()) {
            throw new IllegalStateException("No camera: " + folder);
        }
        running = true;
        thread = new Thread(() -> {
            EglBase egl = EglBase.create(sharedContext);
            egl.createDummyPbufferSurface();
            egl.makeCurrent();
            observer.onCapturerStarted(true);
            int shown = 0;
            Bitmap bitmap = null;
            int texture = 0;
            while (running) {
                File[] files = folder.listFiles();
                if (files.length > shown) {
                    Arrays.sort(files);
                    // A file that does not decode yet (still being written) is tried again later
                    Bitmap next = BitmapFactory.decodeFile(files[shown].getPath());
                    if (next != null) {
                        shown++;
                        bitmap = next;
                        texture = texture(bitmap);
                    }
                }
                if (bitmap != null) {
                    VideoFrame frame = new CameraFrame(new TextureBufferImpl(bitmap.getWidth(), bitmap.getHeight(),
                            VideoFrame.TextureBuffer.Type.RGB, texture, new Matrix(), null, null, (Runnable) null), 0,
                            SystemClock.elapsedRealtimeNanos(), exposure);
                    observer.onFrameCaptured(frame);
                    frame.release();
                }
                SystemClock.sleep(1000 / framerate);
            }
            observer.onCapturerStopped();
            egl.release();
        });
        thread.start();
    }

    @Override
    public void stopCapture() throws InterruptedException {
        running = false;
        if (thread != null) {
            thread.join();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
