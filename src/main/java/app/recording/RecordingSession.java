package app.recording;

import app.camera.ManifestWriter;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * One recording: its segments, oldest first, and their totals, all guarded by its own monitor. Its
 * manifest is "<id>.m3u8" and its thumbnail "<id>.jpg" in the recording folder.
 */
public final class RecordingSession {
    public final String id;
    public final TriggerType trigger;
    public float exposure;
    public boolean finished;
    public long duration;
    public long totalBytes;
    public int removedCount;
    public int segmentCount;
    public final LinkedList<Segment> segments = new LinkedList<>();

    public RecordingSession(String id, TriggerType trigger, float exposure) {
        this.id = id;
        this.trigger = trigger;
        this.exposure = exposure;
    }

    public static RecordingSession load(File manifest, ManifestWriter writer) {
        return writer.read(manifest);
    }

    /**
     * Deletes a manifest or legacy playlist, the media it names (with their .mp4 twins) and its
     * thumbnail. Never throws.
     */
    public static void deleteFiles(File manifest) {
        try {
            File dir = manifest.getParentFile();
            boolean afterExtInf = false;
            for (String line : FilesKt.readLines(manifest, Charsets.UTF_8)) {
                if (afterExtInf) {
                    new File(dir, line).delete();
                    new File(dir, line.substring(0, line.length() - 2) + "mp4").delete();
                }
                afterExtInf = line.startsWith("#EXTINF:");
            }
            new File(dir, FilesKt.getNameWithoutExtension(manifest) + ".jpg").delete();
            manifest.delete();
        } catch (Throwable ignored) {
        }
    }

    /** The bytes of the segment files that are still there. */
    public synchronized long getSize() {
        recalculate();
        return totalBytes;
    }

    public synchronized void addSegment(Segment segment) {
        segments.add(segment);
        segmentCount = segment.index + 1;
        duration += segment.duration;
        totalBytes += segment.file.length();
    }

    public synchronized void recalculate() {
        duration = 0;
        totalBytes = 0;
        for (Segment segment : segments) {
            if (segment != null) {
                duration += segment.duration;
                totalBytes += segment.file.length();
            }
        }
    }

    public String getFileName() {
        return id + ".jpg";
    }

    public synchronized void writeManifest(File dir, ManifestWriter writer) {
        writer.write(this, new File(dir, id + ".m3u8"));
    }

    public synchronized Pair<String, Object> toEntry(File dir, ManifestWriter writer) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("trigger", trigger.name());
        info.put("exposure", exposure);
        info.put("duration", duration);
        info.put("size", getSize());
        info.put("segments", segments.size());
        info.put("removed", removedCount);
        info.put("finished", finished);
        return new Pair<>(id, info);
    }

    public void publishTo(File dir, ManifestWriter writer, Map map) {
        Pair<String, Object> entry = toEntry(dir, writer);
        map.put(entry.getFirst(), entry.getSecond());
    }

    public void delete(File dir, RecordingManager manager) {
        deleteFiles(new File(dir, id + ".m3u8"));
    }

    public synchronized File oldestEntry(File dir) {
        Segment first = segments.peekFirst();
        return first != null ? first.file : null;
    }
}
