package app.motion;

/**
 * Told by the analyzer loop when an armed detector sees motion.
 */
public interface MotionAlertCallback {
    void onMotionDetected();
}
