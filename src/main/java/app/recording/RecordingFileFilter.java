package app.recording;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts session manifests and legacy playlists.
 */
public final class RecordingFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".m3u8");
    }
}
