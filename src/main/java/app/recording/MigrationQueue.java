package app.recording;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Legacy playlists waiting for migration, each with the .mp4 twins of its missing segments;
 * segmentCount is the number of twins over all of them.
 */
public final class MigrationQueue {
    public final LinkedList<Pair<File, LinkedList<File>>> pending = new LinkedList<>();
    public int segmentCount;
    private int done;

    /**
     * Turns the last pending playlist into a current manifest at the same path: each missing
     * segment is remuxed from its .mp4 twin into the name the playlist lists. The manifest is
     * written with the progress callback's manager's writer.
     */
    public void migrateLast(MigrationProgress progress) throws IOException {
        File playlist = pending.getLast().getFirst();
        File dir = playlist.getParentFile();
        RecordingSession session = new RecordingSession(FilesKt.getNameWithoutExtension(playlist), TriggerType.CAPTURE_START, 1.0f);
        long start = playlist.lastModified();
        long offset = 0;
        List<String> lines = FilesKt.readLines(playlist, Charsets.UTF_8);
        for (int i = 0; i + 1 < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.startsWith("#EXTINF:")) {
                continue;
            }
            String name = lines.get(i + 1);
            File file = new File(dir, name);
            if (!file.exists()) {
                File twin = new File(dir, name.substring(0, name.length() - 2) + "mp4");
                FFmpegSession ffmpeg = FFmpegKit.executeWithArguments(new String[]{"-i", twin.getPath(), "-c", "copy", "-f", "mpegts", file.getPath()});
                if (!ReturnCode.isSuccess(ffmpeg.getReturnCode())) {
                    throw new IOException(ffmpeg.getOutput());
                }
                twin.delete();
                progress.accept(++done);
            }
            long duration = Math.round(Double.parseDouble(line.substring(8, line.indexOf(','))) * 1e6);
            Segment segment = new Segment(file, start + offset / 1000, offset, duration);
            segment.setIndex(session.segmentCount);
            session.addSegment(segment);
            offset += duration;
        }
        session.writeManifest(dir, progress.manager.manifestWriter);
    }
}
