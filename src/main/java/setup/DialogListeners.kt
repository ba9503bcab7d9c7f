package setup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

/**
 * Asks for RECORD_AUDIO again.
 */
class RecordAudioListener(private val activity: Activity, private val requestCode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
    }
}

/**
 * Goes on to the battery step: a result without permissions leads straight to it.
 */
class DialogCancelListener(private val activity: Activity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.onRequestPermissionsResult(0, arrayOf(), IntArray(0))
    }
}
