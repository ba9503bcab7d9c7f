package app.recording;

/**
 * Told when the list of recordings or their state changed.
 */
public interface RecordingCallback {
    void notifyChanged();
}
