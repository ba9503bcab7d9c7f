package app.recording;

/**
 * Thrown by RecordingSession.load for a playlist written in the old format.
 */
public final class LegacyManifestException extends Exception {
}
