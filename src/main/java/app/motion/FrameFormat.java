/*
 * Pixel source kinds of a frame; a change rebuilds the analyzer's pyramid.
 */
package app.motion;

public enum FrameFormat {
    RGB,
    OES,
    I420
}
