package app.recording;

/**
 * Status of an export. The codes lie outside 0..999, where getProgress reports per-mille progress.
 */
public enum FallbackConfig {
    PENDING(-1),
    FAILED(-2),
    CANCELLED(-3),
    DONE(1000);

    public final int code;

    FallbackConfig(int code) {
        this.code = code;
    }
}
