package app.motion;

import android.graphics.Bitmap;

import java.io.File;

// TODO(motion)
public final class Thumbnail {
    public static void save(File file, Bitmap bitmap, int rotation) {
    }
}
