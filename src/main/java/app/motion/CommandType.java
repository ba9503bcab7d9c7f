/*
 * Analyzer queue commands; AnalyzerLoop switches on their ordinals, so order matters.
 */
package app.motion;

public enum CommandType {
    FULL_MOTION_DETECTOR_RESET,
    SOFT_MOTION_DETECTOR_RESET,
    NIGHT_MODE_RESET,
    NEW_FRAME,
    STOP
}
