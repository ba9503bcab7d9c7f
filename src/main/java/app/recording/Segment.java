package app.recording;

import java.io.File;

/**
 * One media file of a session: its wall-clock start in ms, its offset in the session and its
 * duration in microseconds, and its index counted from the session's first segment.
 */
public final class Segment {
    public final File file;
    public final long timestamp;
    public final long offset;
    public final long duration;
    public int index;

    public Segment(File file, long timestamp, long offset, long duration) {
        this.file = file;
        this.timestamp = timestamp;
        this.offset = offset;
        this.duration = duration;
    }

    public final void setIndex(int index) {
        this.index = index;
    }
}
