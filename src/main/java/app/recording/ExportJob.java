package app.recording;

/**
 * An export of one session; times are in FileUsageTracker.currentTime().
 */
public final class ExportJob {
    public volatile boolean cancelled;
    public FallbackConfig status = FallbackConfig.PENDING;
    public long startTime;
    public long endTime;
    public Object output;
}
