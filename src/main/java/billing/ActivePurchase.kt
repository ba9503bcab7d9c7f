package billing

import android.content.Context
import util.ViewHost

/**
 * The purchase in force, kept in the app's preferences so that every BillingManager (MainService
 * makes its own) knows it. It counts until `expires` (epoch millis).
 */
class ActivePurchase(val token: String, var status: PurchaseStatus, var expires: Long) {
    companion object {
        fun load(context: Context): ActivePurchase? {
            val prefs = ViewHost.getPreferences(context)
            val token = prefs.getString("purchase_token", null) ?: return null
            val status = PurchaseStatus.valueOf(prefs.getString("purchase_status", null)!!)
            return ActivePurchase(token, status, prefs.getLong("purchase_expires", Long.MAX_VALUE))
        }
    }

    fun persist(context: Context) {
        ViewHost.getPreferences(context).edit()
            .putString("purchase_token", token)
            .putString("purchase_status", status.name)
            .putLong("purchase_expires", expires)
            .apply()
    }
}
