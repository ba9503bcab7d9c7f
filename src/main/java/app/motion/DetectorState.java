/*
 * Motion detector states; AnalyzerLoop switches on ordinals, so keep this order.
 */
package app.motion;

public enum DetectorState {
    COOLING_DOWN,
    SOFT_RESET,
    ARMED
}
