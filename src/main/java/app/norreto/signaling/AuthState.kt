package app.norreto.signaling

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.ViewHost

/**
 * The session settings kept in the app's preferences.
 */
class AuthState(context: Context) {
    private val prefs = ViewHost.getPreferences(context)

    val passwordEnabled: Boolean get() = !prefs.getString("password", null).isNullOrEmpty()

    val recordAudio: Boolean get() = prefs.getBoolean("record_audio", true)

    suspend fun skipSetup() = withContext(Dispatchers.IO) {
        prefs.edit().putBoolean("skip_setup", true).commit()
    }

    suspend fun saveSettings(password: String, orientationMode: Int) = withContext(Dispatchers.IO) {
        prefs.edit().putString("password", password).putInt("orientation_mode", orientationMode).commit()
    }
}
