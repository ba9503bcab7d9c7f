package app.recording;

import android.net.Uri;

import app.camera.ManifestWriter;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

import kotlin.Pair;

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
        throw new UnsupportedOperationException("TODO(recording)");
    }

    public static void deleteFiles(File manifest) {
        // TODO(recording)
    }

    public long getSize() {
        return totalBytes;
    }

    public void addSegment(Segment segment) {
        // TODO(recording)
    }

    public void recalculate() {
        // TODO(recording)
    }

    public String getFileName() {
        return id + ".jpg";
    }

    public void writeManifest(File dir, ManifestWriter writer) {
        // TODO(recording)
    }

    public Pair<String, Object> toEntry(File dir, ManifestWriter writer) {
        return new Pair<>(id, null);
    }

    public void publishTo(File dir, ManifestWriter writer, Map map) {
        Pair<String, Object> entry = toEntry(dir, writer);
        map.put(entry.getFirst(), entry.getSecond());
    }

    public void delete(File dir, RecordingManager manager) {
        // TODO(recording)
    }

    public File oldestEntry(File dir) {
        return null;
    }
}
