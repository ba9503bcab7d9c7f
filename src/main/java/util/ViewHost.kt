package util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

object ViewHost {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The bytes as URL-safe Base64 without padding; null stands for 16 new random bytes.
     */
    fun encodeId(bytes: ByteArray?): String {
        val id = bytes ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(id, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
