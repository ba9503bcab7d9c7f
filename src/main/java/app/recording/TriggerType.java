package app.recording;

/**
 * What started a recording session.
 */
public enum TriggerType {
    CAPTURE_START,
    MOTION_DETECTION
}
