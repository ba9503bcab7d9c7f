package app.motion;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The thumbnail of a new recording.
 */
public final class Thumbnail {
    /** Writes the bitmap, turned clockwise by rotation degrees, to file as a JPEG. */
    public static void save(File file, Bitmap bitmap, int rotation) throws IOException {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            turned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
