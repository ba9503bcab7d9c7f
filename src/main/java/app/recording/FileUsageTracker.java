package app.recording;

import android.net.Uri;

import com.arthenica.ffmpegkit.FFmpegSession;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FileUsageTracker {
    public final RecordingManager manager;
    public volatile long lastActiveTime;
    public final Map<String, Integer> openCounts = new HashMap<>();
    public final Map<Integer, ExportJob> jobs = new HashMap<>();
    public Integer activeJobId;
    public FFmpegSession activeSession;

    public FileUsageTracker(RecordingManager manager) {
        this.manager = manager;
    }

    public void recordRead(File file, int bytes) {
        // TODO(recording)
    }

    public void release(File file) {
        // TODO(recording)
    }

    public boolean isBusy() {
        return false;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public int startExport(RecordingSession session, Uri uri) {
        throw new UnsupportedOperationException("TODO(recording)");
    }
}
