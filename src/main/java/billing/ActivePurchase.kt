package billing

import android.content.Context

// TODO(billing)
class ActivePurchase(var status: PurchaseStatus) {
    fun persist(context: Context) {
    }
}
