package billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult

/**
 * Launches the purchase flow once the new client is ready; otherwise calls back, which restores
 * the purchase button.
 */
class BillingConnectionListener(
    private val mgr: BillingManager,
    private val client: BillingClient,
    private val activity: Activity,
    private val params: BillingFlowParams,
    private val callback: () -> Unit,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            mgr.launchBillingFlow(client, activity, params, callback)
        } else {
            callback()
        }
    }

    override fun onBillingServiceDisconnected() {
        callback()
    }
}
