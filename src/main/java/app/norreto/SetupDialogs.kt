package app.norreto

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object SetupDialogs {
    /**
     * Tells that capture was stopped from the notification.
     */
    fun createCaptureDialog(activity: Activity): AlertDialog =
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.capture_stopped)
            .setMessage(R.string.capture_stopped_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
