package app.recording;

import java.io.Closeable;
import java.io.File;

/**
 * Holds the session that a segment is being appended to; closing it recomputes the session's totals.
 */
public final class SessionHolder implements Closeable {
    public final RecordingSession session;
    public final File dir;
    public final RecordingManager manager;

    public SessionHolder(RecordingSession session, File dir, RecordingManager manager) {
        this.session = session;
        this.dir = dir;
        this.manager = manager;
    }

    @Override
    public void close() {
        // Totals are recomputed from the files once the append is done, as for a new session.
        session.recalculate();
    }
}
