/*
 * Mutable holder for a nanosecond timestamp, starting at 0.
 */
package app.motion;

public final class Timestamp {
    public long timestampNs = 0;
}
