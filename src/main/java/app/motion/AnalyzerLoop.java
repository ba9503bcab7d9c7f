/*
 * Runs the analyzer thread. It blocks on the analyzer's queue and applies reset commands to local
 * flags. For each NEW_FRAME it draws the frame into an ImagePyramid, runs a compute program that
 * counts changed pixels in an atomic counter, and steps the COOLING_DOWN, SOFT_RESET and ARMED
 * state machine. The pyramid, program and three storage buffers are rebuilt when frame size or
 * format changes or motion detection is switched. With night mode on, the pyramid's average luma
 * steers exposure time, ISO and brightness on the camera session, and settings read from
 * MotionAnalyzer fields come back as state, lastExposure, failureCount and thumbnailFile.
 */
package app.motion;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;

import app.norreto.signaling.WebRtcCameraSession;

import org.webrtc.CustomCameraVideoCapturer;
import org.webrtc.EglBase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

/*
 * Body of the analyzer thread: owns its own EGL context and processes the commands queued by the analyzer
 * until STOP arrives.
 */
public final class AnalyzerLoop extends Lambda implements Function0 {
    /**
     * Shared with the constructing MotionAnalyzer: its fields are read as settings on every frame,
     * and its queue is the loop's only input.
     */
    public final MotionAnalyzer analyzer;

    public AnalyzerLoop(MotionAnalyzer motionAnalyzer) {
        // Arity 0, matching Function0.
        super(0);
        this.analyzer = motionAnalyzer;
    }

    /**
     * Blocks until STOP, then frees GL objects and the EGL context in the finally blocks. Any
     * throwable, including InterruptedException from take, is rethrown unchecked, so the thread
     * dies and MotionAnalyzer's uncaught handler releases queued frames and starts a new loop.
     */
    @Override
    public final Object invoke() {
        try {
            MotionAnalyzer motionAnalyzer = this.analyzer;
            // The new context shares objects with the analyzer's context, so frame textures
            // created there can be sampled here.
            EglBase eglBase = EglBase.create(motionAnalyzer.eglContext);
            // The 2x2 pbuffer exists only so the context has a surface to be made current on.
            eglBase.createPbufferSurface(2, 2);
            eglBase.makeCurrent();
            // Deleted together with the storage buffers in the final cleanup.
            int counterBuffer = GlUtil.resetCounterBuffer();
            // Zero means no motion program; motionToggled below compares this with motionEnabled.
            int program = 0;
            ImagePyramid imagePyramid = null;
            int refBuffer = 0;
            int curBuffer = 0;
            int outBuffer = 0;
            // Starts true so the first dispatch runs with the reset uniform set.
            boolean resetPending = true;
            int resetUniformLocation = 0;
            // Frames still to pass in SOFT_RESET before going back to ARMED.
            int softResetFrames = 0;
            // Consecutive frames with no changed pixels while COOLING_DOWN.
            int quietFrames = 0;
            // Natural-log exposure offset; 0 gives minExposureMs and baseIso.
            float exposureLog = 0.0f;
            boolean nightActive = false;
            // Consecutive frames counted toward entering or leaving night mode.
            int nightCounter = 0;
            try {
                while (true) {
                    MotionCommand motionCommand = (MotionCommand) motionAnalyzer.frameQueue.take();
                    // Cases are CommandType ordinals in declaration order, so reordering that enum
                    // changes which branch runs.
                    switch (motionCommand.type.ordinal()) {
                        case 0:
                            // FULL_MOTION_DETECTOR_RESET
                            if (motionAnalyzer.motionEnabled) {
                                // Only flags the reset; it takes effect in the next frame's
                                // dispatch.
                                resetPending = true;
                            }
                            break;
                        case 1:
                            // SOFT_MOTION_DETECTOR_RESET
                            if (motionAnalyzer.motionEnabled && motionAnalyzer.state == DetectorState.ARMED) {
                                // A soft reset applies only from ARMED. The countdown lets 40
                                // frames pass and the 41st switches back to ARMED; with onFrame's
                                // 100 ms spacing that is at least about 4 s without alerts.
                                motionAnalyzer.state = DetectorState.SOFT_RESET;
                                softResetFrames = 40;
                            }
                            break;
                        case 2:
                            // NIGHT_MODE_RESET
                            exposureLog = 0.0f;
                            break;
                        case 3:
                            // NEW_FRAME
                            AnalyzerFrame analyzerFrame = motionCommand.frame;
                            // A NEW_FRAME without a frame has nothing to process or release.
                            if (analyzerFrame == null) {
                                break;
                            }
                            try {
                                boolean inputChanged;
                                if (imagePyramid != null) {
                                    // A new size or format needs a new pyramid and, with it, a
                                    // program and buffers sized to its output.
                                    inputChanged = !(analyzerFrame.getWidth() == imagePyramid.width
                                            && analyzerFrame.getHeight() == imagePyramid.height
                                            && analyzerFrame.getFormat() == imagePyramid.textureTarget);
                                } else {
                                    inputChanged = true;
                                }
                                // program is nonzero when motion was enabled at the last rebuild,
                                // so this catches the setting flipping either way.
                                boolean motionToggled = motionAnalyzer.motionEnabled != (program != 0);
                                if (imagePyramid == null || inputChanged) {
                                    // The old pyramid's GL resources are freed before the
                                    // replacement is made.
                                    if (imagePyramid != null) {
                                        imagePyramid.release();
                                    }
                                    imagePyramid = new ImagePyramid(analyzerFrame, 256, MotionAnalyzer.INV_SQRT3);
                                }
                                if (inputChanged || motionToggled) {
                                    // Deleting program 0 on the first pass is ignored by GL, as
                                    // are zero names passed to glDeleteBuffers below.
                                    GLES20.glDeleteProgram(program);
                                    if (motionAnalyzer.motionEnabled) {
                                        program = GlUtil.createComputeProgram(GlUtil.buildAdaptiveShader(imagePyramid.getOutputWidth(), imagePyramid.getOutputHeight(), motionAnalyzer.noiseFloor, "source", "reset"));
                                        GLES20.glDeleteBuffers(3, new int[]{refBuffer, curBuffer, outBuffer}, 0);
                                        // Four bytes per output pixel; a 64x48 output gives 12288
                                        // bytes per buffer.
                                        int bufferSize = imagePyramid.getOutputWidth() * imagePyramid.getOutputHeight() * 4;
                                        refBuffer = GlUtil.createStorageBuffer(1, bufferSize);
                                        curBuffer = GlUtil.createStorageBuffer(2, bufferSize);
                                        outBuffer = GlUtil.createStorageBuffer(3, bufferSize);
                                        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "source"), 0);
                                        resetUniformLocation = GLES20.glGetUniformLocation(program, "reset");
                                        // Fresh buffers hold no reference image, so the next
                                        // dispatch runs as a reset.
                                        resetPending = true;
                                    } else {
                                        // Zero keeps the motion branch idle and lets motionToggled
                                        // notice a later enable.
                                        program = 0;
                                    }
                                }
                                float exposure = analyzerFrame.getExposure();
                                motionAnalyzer.lastExposure = exposure;
                                // A pending thumbnailFile asks render to fill debugBitmap for this
                                // frame.
                                boolean saveThumbnail = motionAnalyzer.thumbnailFile != null;
                                imagePyramid.render(analyzerFrame, 0, saveThumbnail);
                                if (saveThumbnail) {
                                    try {
                                        Thumbnail.save(motionAnalyzer.thumbnailFile, imagePyramid.debugBitmap, analyzerFrame.getRotation());
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                        motionAnalyzer.errorCallback.reportError("analyzer (saving thumbnail)", th);
                                    }
                                    // The bitmap is recycled and both fields cleared whether or
                                    // not saving worked, so each request gets one attempt.
                                    Bitmap bitmap = imagePyramid.debugBitmap;
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                    imagePyramid.debugBitmap = null;
                                    motionAnalyzer.thumbnailFile = null;
                                }
                                if (motionAnalyzer.motionEnabled) {
                                    GLES20.glUseProgram(program);
                                    if (resetPending) {
                                        // The reset uniform is 1 for this one dispatch and set
                                        // back to 0 right after it.
                                        GLES20.glUniform1i(resetUniformLocation, 1);
                                    }
                                    // The atomic counter is zeroed with 4 bytes before each
                                    // dispatch, so changedPixels counts this frame only.
                                    GLES20.glBufferData(GLES31.GL_ATOMIC_COUNTER_BUFFER, 4, GlUtil.zeroBuffer, GLES30.GL_DYNAMIC_READ);
                                    GlUtil.dispatchCompute(imagePyramid.getOutputWidth(), imagePyramid.getOutputHeight());
                                    GlUtil.checkGlError();
                                    int changedPixels = GlUtil.readMappedInt();
                                    // After a reset the detector starts COOLING_DOWN with no quiet
                                    // frames, and the branch below already counts this frame.
                                    if (resetPending) {
                                        GLES20.glUniform1i(resetUniformLocation, 0);
                                        motionAnalyzer.state = DetectorState.COOLING_DOWN;
                                        resetPending = false;
                                        quietFrames = 0;
                                    }
                                    // Ordinals follow DetectorState order: 0 COOLING_DOWN, 1
                                    // SOFT_RESET, 2 ARMED.
                                    int ordinal = motionAnalyzer.state.ordinal();
                                    if (ordinal != 0) {
                                        if (ordinal == 1) {
                                            // SOFT_RESET ignores changedPixels and only counts
                                            // down.
                                            if (softResetFrames > 0) {
                                                softResetFrames--;
                                            } else {
                                                motionAnalyzer.state = DetectorState.ARMED;
                                            }
                                        } else if (ordinal == 2 && changedPixels > 0) {
                                            motionAnalyzer.alertCallback.onMotionDetected();
                                            motionAnalyzer.state = DetectorState.COOLING_DOWN;
                                            quietFrames = 0;
                                        }
                                    } else if (changedPixels <= 0) {
                                        // COOLING_DOWN needs coolingFrames (458) quiet frames in a
                                        // row, and any frame with changes restarts the count; at
                                        // 100 ms per frame arming takes at least about 46 s.
                                        quietFrames++;
                                        if (quietFrames >= motionAnalyzer.coolingFrames) {
                                            motionAnalyzer.state = DetectorState.ARMED;
                                        }
                                    } else {
                                        quietFrames = 0;
                                    }
                                }
                                // Night mode: steer exposure time and ISO from the average luma of the frame
                                if (motionAnalyzer.nightModeEnabled
                                        && motionAnalyzer.maxExposureMs > motionAnalyzer.minExposureMs && motionAnalyzer.minExposureMs > 0.0f
                                        && motionAnalyzer.maxIso >= motionAnalyzer.baseIso && motionAnalyzer.baseIso > 0) {
                                    // Night mode runs only with a valid exposure range and a positive
                                    // baseIso no larger than maxIso. A missing average counts
                                    // as 0.5, the target.
                                    Float averageLuma = imagePyramid.averageLuma;
                                    // Example: an average of 0.1 gives correction 5, clamped to 2
                                    // for the log, about 0.69; an average of 0.8 gives 0.625 and a
                                    // log of about -0.47. The clamp keeps log between about -2.77
                                    // and 0.69.
                                    float floatValue = averageLuma != null ? averageLuma : 0.5f;
                                    float correction = 0.5f / Math.max(floatValue, 1.0E-5f);
                                    float log = (float) Math.log(RangesKt.coerceIn(correction, 0.0625f, 2.0f));
                                    CameraHost cameraHost = motionAnalyzer.exposureController;
                                    // While active, the previous frame's exposureLog is checked
                                    // before this frame's update, and more than 30 frames in a row
                                    // with it below 0 end night mode.
                                    if (nightActive) {
                                        if (exposureLog < 0.0f) {
                                            nightCounter++;
                                            if (nightCounter > 30) {
                                                if (cameraHost != null) {
                                                    // exposureController must be a WebRtcCameraSession,
                                                    // or this cast throws and the loop thread dies.
                                                    WebRtcCameraSession webRtcCameraSession = (WebRtcCameraSession) cameraHost;
                                                    CustomCameraVideoCapturer customCameraVideoCapturer = webRtcCameraSession.capturer;
                                                    if (customCameraVideoCapturer != null) {
                                                        // MotionAnalyzer applies the same 0, 0 exposure call
                                                        // and brightness 1 when it gives up.
                                                        customCameraVideoCapturer.setExposureMode(0L, 0);
                                                    }
                                                    webRtcCameraSession.videoProcessor.brightness = 1.0f;
                                                }
                                                // Queues a soft reset, handled on a later take,
                                                // which pauses alerts for 40 frames if the detector
                                                // was ARMED.
                                                motionAnalyzer.requestSoftReset();
                                                nightActive = false;
                                                nightCounter = 0;
                                            }
                                        } else {
                                            nightCounter = 0;
                                        }
                                    } else if (correction > 4.0f) {
                                        // Entry uses the unclamped correction: above 4 means an
                                        // average luma below 0.125, and 15 such frames in a row
                                        // turn night mode on from exposureLog 0.
                                        nightCounter++;
                                        if (nightCounter >= 15) {
                                            motionAnalyzer.requestSoftReset();
                                            exposureLog = 0.0f;
                                            nightActive = true;
                                            nightCounter = 0;
                                        }
                                    } else {
                                        nightCounter = 0;
                                    }
                                    if (nightActive) {
                                        // exposureLog is split into a scale part and a baseIso
                                        // part. With the default 15 to 500 scale, scaleRange is
                                        // ln(33.3), about 3.51.
                                        float scaleRange = (float) Math.log(motionAnalyzer.maxExposureMs / motionAnalyzer.minExposureMs);
                                        // Example with baseIso 100: ln(4096) is about 8.32, so
                                        // totalRange is about 11.83 and scaleShare below about
                                        // 0.297.
                                        float totalRange = (float) Math.log(409600.0f / motionAnalyzer.baseIso) + scaleRange;
                                        // Each frame adds gain 0.7 times log to exposureLog. The
                                        // bounds -10 and totalRange are passed to coerceIn.
                                        exposureLog = RangesKt.coerceIn(motionAnalyzer.gain * log + exposureLog, -10.0f, totalRange);
                                        float scaleShare = scaleRange / totalRange;
                                        // At exposureLog 0 the capturer gets 15 * 1000 = 15000 and
                                        // exp2 equals baseIso. At totalRange it gets 500000 and
                                        // exp2 is 409600.
                                        float exp = (float) Math.exp(exposureLog * scaleShare) * motionAnalyzer.minExposureMs;
                                        // Continuing the example at exposureLog 5.9: exp is 15
                                        // times e^1.75, about 86, and exp2 is 100 times e^4.15,
                                        // about 6300.
                                        float exp2 = (float) Math.exp((1 - scaleShare) * exposureLog) * motionAnalyzer.baseIso;
                                        // ISO is truncated and clamped to minIso..maxIso; coerceIn
                                        // throws if minIso exceeds maxIso.
                                        int h = RangesKt.coerceIn((int) exp2, motionAnalyzer.minIso, motionAnalyzer.maxIso);
                                        // The share of exp2 that the clamped ISO cannot carry goes
                                        // to brightness with exponent 1/2.2. With exp2 6300 and
                                        // maxIso 3200 the ratio is about 1.97 and brightness about
                                        // 1.36; inside the ISO range it stays near 1, and below
                                        // minIso it drops under 1.
                                        float pow = (float) Math.pow((double) exp2 / h, 0.45454545454545453);
                                        if (cameraHost != null) {
                                            WebRtcCameraSession webRtcCameraSession2 = (WebRtcCameraSession) cameraHost;
                                            CustomCameraVideoCapturer customCameraVideoCapturer2 = webRtcCameraSession2.capturer;
                                            if (customCameraVideoCapturer2 != null) {
                                                customCameraVideoCapturer2.setExposureMode((long) (exp * 1000.0f), h);
                                            }
                                            webRtcCameraSession2.videoProcessor.brightness = pow;
                                        }
                                    }
                                }
                                // Reached only when the frame finished without throwing, so giving
                                // up needs three failures with no processed frame between them.
                                motionAnalyzer.failureCount = 0;
                            } finally {
                                // Runs even when processing throws, so a failing frame is still
                                // released.
                                analyzerFrame.release();
                            }
                            break;
                        case 4:
                            // STOP
                            return Unit.INSTANCE;
                        default:
                            break;
                    }
                }
            } finally {
                // GL objects are freed while the context is still current, before it is detached
                // and released.
                if (imagePyramid != null) {
                    imagePyramid.release();
                }
                // The program and buffers live in the shared context group, so they go with the loop
                GLES20.glDeleteProgram(program);
                GLES20.glDeleteBuffers(4, new int[]{refBuffer, curBuffer, outBuffer, counterBuffer}, 0);
                eglBase.detachCurrent();
                eglBase.releaseSurface();
                eglBase.release();
            }
        } catch (Throwable e) {
            // Rethrows unchanged, checked or not, to the thread's uncaught handler.
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased, so the original throwable escapes unwrapped; the return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
