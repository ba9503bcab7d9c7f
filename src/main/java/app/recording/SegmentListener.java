package app.recording;

import java.io.File;

/**
 * Told by the recorder about each media segment. Durations and positions are in microseconds,
 * timestamps in wall-clock milliseconds.
 */
public interface SegmentListener {
    void onSegmentComplete(File file, long timestamp, long position, long duration);

    boolean canStartSegment(long timestamp, long position);

    void onError(Throwable th);
}
