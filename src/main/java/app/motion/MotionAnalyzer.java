/*
 * Receives camera frames as a WebRTC VideoSink, passes at most one per 100 ms, and queues them
 * with reset commands for the AnalyzerLoop thread started in the constructor. Public fields carry
 * settings that the loop reads and state that it writes back. When the thread dies,
 * uncaughtException releases waiting frames, reports the error and starts a new loop. After three
 * failures with no processed frame between them it gives up: night-mode camera settings are
 * restored, and later frames and reset requests are ignored.
 */
package app.motion;

import app.errors.ErrorCallback;
import app.norreto.signaling.WebRtcCameraSession;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.CustomCameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import kotlin.concurrent.ThreadsKt;
import kotlin.math.MathKt;

public final class MotionAnalyzer implements VideoSink, Thread.UncaughtExceptionHandler {
    /**
     * About 0.577; passed to each new ImagePyramid.
     */
    public static final float INV_SQRT3 = (float) 1 / (float) Math.sqrt(3.0F);
    /**
     * Null until the first accepted frame; drives the 100 ms throttle.
     */
    public Long lastTimestampNs;
    public boolean motionEnabled;
    public boolean nightModeEnabled;
    public int baseIso;
    public int minIso;
    public int maxIso;
    /**
     * Raised by the uncaught handler and zeroed by the loop after each processed frame; three
     * means given up.
     */
    public int failureCount;
    /**
     * One-shot request; the loop saves one thumbnail and sets this back to null.
     */
    public File thumbnailFile;
    public float lastExposure;
    public final EglBase.Context eglContext;
    public final MotionAlertCallback alertCallback;
    public final ErrorCallback errorCallback;
    public final CameraHost exposureController;
    public final float noiseFloor;
    public final float gain;
    /**
     * Holds MotionCommand items; frames are added only while at most 5 items wait, reset commands
     * without that limit.
     */
    public final LinkedBlockingQueue frameQueue;
    public DetectorState state;
    /**
     * 458 consecutive quiet frames once rounded.
     */
    public final int coolingFrames;
    public float minExposureMs;
    public float maxExposureMs;

    public MotionAnalyzer(EglBase.Context context, MotionAlertCallback motionAlertCallback, ErrorCallback errorCallback, CameraHost cameraHost) {
        this.eglContext = context;
        this.alertCallback = motionAlertCallback;
        this.errorCallback = errorCallback;
        this.exposureController = cameraHost;
        this.noiseFloor = 0.01F;
        this.gain = 0.7F;
        this.frameQueue = new LinkedBlockingQueue<>();
        this.state = DetectorState.COOLING_DOWN;
        // log10(0.01) / log10(0.99) is about 458.2 before rounding.
        this.coolingFrames = MathKt.roundToInt((float) Math.log10(0.01F) / (float) Math.log10(0.99F));
        this.minExposureMs = 15.0F;
        this.maxExposureMs = 500.0F;
        // Starts the non-daemon loop thread at once, with this object as its uncaught handler.
        ThreadsKt.thread(true, false, null, null, -1, new AnalyzerLoop(this)).setUncaughtExceptionHandler(this);
    }

    /**
     * Dropped when given up or motion is off; put on this unbounded queue does not wait.
     */
    public final void requestFullReset() {
        try {
            if (!isGivenUp() && this.motionEnabled) {
                this.frameQueue.put(new MotionCommand(CommandType.FULL_MOTION_DETECTOR_RESET));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final boolean isGivenUp() {
        return this.failureCount >= 3;
    }

    public final void requestNightModeReset() {
        try {
            if (!isGivenUp() && this.nightModeEnabled) {
                this.frameQueue.put(new MotionCommand(CommandType.NIGHT_MODE_RESET));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Also called from the loop thread on night-mode changes; the command is handled on a later
     * take.
     */
    public final void requestSoftReset() {
        try {
            if (!isGivenUp() && this.motionEnabled) {
                this.frameQueue.put(new MotionCommand(CommandType.SOFT_MOTION_DETECTOR_RESET));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Synchronized with uncaughtException, so no frame is queued while the queue is drained.
     * Example: timestamps 0, 50 and 120 ms accept 0 and 120. The timestamp is recorded even when a
     * full queue makes the holder get released instead of queued.
     */
    @Override
    public final synchronized void onFrame(VideoFrame videoFrame) {
        try {
            if (isGivenUp()) {
                return;
            }
            Long l = this.lastTimestampNs;
            // At most one frame every 100 ms
            if (videoFrame != null && (l == null || videoFrame.getTimestampNs() >= l + 100000000L)) {
                this.lastTimestampNs = videoFrame.getTimestampNs();
                VideoFrameHolder videoFrameHolder = new VideoFrameHolder(videoFrame);
                LinkedBlockingQueue linkedBlockingQueue = this.frameQueue;
                if (linkedBlockingQueue.size() <= 5) {
                    linkedBlockingQueue.put(new MotionCommand(CommandType.NEW_FRAME, videoFrameHolder));
                } else {
                    videoFrameHolder.release();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs on the dying thread after any of the loop's finally blocks have run. Waiting frames are
     * released before the queue is cleared, then the error is reported; below three failures a
     * fresh loop starts, and on the third, night-mode camera settings are restored and a final
     * error is reported.
     */
    @Override
    public final synchronized void uncaughtException(Thread thread, Throwable th) {
        LinkedBlockingQueue linkedBlockingQueue = this.frameQueue;
        Iterator it = linkedBlockingQueue.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            } else {
                Object next = it.next();
                AnalyzerFrame analyzerFrame = ((MotionCommand) next).frame;
                if (analyzerFrame != null) {
                    analyzerFrame.release();
                }
            }
        }
        linkedBlockingQueue.clear();
        this.errorCallback.reportError("analyzer", th);
        this.failureCount++;
        if (!isGivenUp()) {
            ThreadsKt.thread(true, false, null, null, -1, new AnalyzerLoop(this)).setUncaughtExceptionHandler(this);
            return;
        }
        if (this.nightModeEnabled) {
            CameraHost cameraHost = this.exposureController;
            if (cameraHost != null) {
                WebRtcCameraSession webRtcCameraSession = (WebRtcCameraSession) cameraHost;
                CustomCameraVideoCapturer customCameraVideoCapturer = webRtcCameraSession.capturer;
                if (customCameraVideoCapturer != null) {
                    customCameraVideoCapturer.setExposureMode(0L, 0);
                }
                webRtcCameraSession.videoProcessor.brightness = 1.0f;
            }
        }
        this.errorCallback.reportError("analyzer", new RuntimeException("Cannot recover"));
    }

    /**
     * Same unchecked rethrow as in AnalyzerLoop.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
