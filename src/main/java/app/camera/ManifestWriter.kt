package app.camera

import android.content.Context
import java.io.File

class ManifestWriter(context: Context, id: Int) {
    fun updateOldest(oldest: File?) {
        // TODO(recording)
    }
}
