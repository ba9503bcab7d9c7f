package app.recording;

import android.net.Uri;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Tracks files being served (open counts by absolute path) and session exports. Its monitor guards
 * openCounts, jobs and the active export fields.
 */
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

    public synchronized void recordRead(File file, int bytes) {
        lastActiveTime = System.currentTimeMillis();
    }

    public synchronized void release(File file) {
        String path = file.getAbsolutePath();
        Integer count = openCounts.get(path);
        if (count != null && count > 0) {
            openCounts.put(path, count - 1);
        }
    }

    public synchronized boolean isBusy() {
        for (int count : openCounts.values()) {
            if (count > 0) {
                return true;
            }
        }
        for (ExportJob job : jobs.values()) {
            if (job.status == FallbackConfig.PENDING) {
                return true;
            }
        }
        return false;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Starts joining the session's segments into an MP4 written to uri and returns the job id at
     * once. The expected end assumes 10 MB/s.
     */
    public synchronized int startExport(RecordingSession session, Uri uri) {
        int id = jobs.size();
        ExportJob job = new ExportJob();
        File cache = manager.application.getCacheDir();
        File list = new File(cache, "export" + id + ".txt");
        File output = new File(cache, "export" + id + ".mp4");
        StringBuilder text = new StringBuilder();
        synchronized (session) {
            for (Segment segment : session.segments) {
                text.append("file '").append(segment.file.getAbsolutePath()).append("'\n");
            }
            job.startTime = currentTime();
            job.endTime = job.startTime + 1 + session.totalBytes / 10000;
        }
        FilesKt.writeText(list, text.toString(), Charsets.UTF_8);
        jobs.put(id, job);
        activeJobId = id;
        activeSession = FFmpegKit.executeWithArgumentsAsync(
                new String[]{"-y", "-f", "concat", "-safe", "0", "-i", list.getPath(), "-c", "copy", output.getPath()},
                ffmpeg -> finishExport(id, job, ffmpeg, uri, list, output));
        return id;
    }

    private void finishExport(int id, ExportJob job, FFmpegSession ffmpeg, Uri uri, File list, File output) {
        FallbackConfig status;
        Object result = null;
        if (job.cancelled || ReturnCode.isCancel(ffmpeg.getReturnCode())) {
            status = FallbackConfig.CANCELLED;
        } else if (!ReturnCode.isSuccess(ffmpeg.getReturnCode())) {
            status = FallbackConfig.FAILED;
            result = ffmpeg.getOutput();
        } else {
            try (InputStream in = new FileInputStream(output);
                 OutputStream out = manager.application.getContentResolver().openOutputStream(uri)) {
                ByteStreamsKt.copyTo(in, out, 8192);
                status = FallbackConfig.DONE;
                result = uri.toString();
            } catch (Exception e) {
                status = FallbackConfig.FAILED;
                result = e.toString();
            }
        }
        list.delete();
        output.delete();
        synchronized (this) {
            job.status = status;
            job.output = result;
            if (Integer.valueOf(id).equals(activeJobId)) {
                activeJobId = null;
                activeSession = null;
            }
        }
    }
}
