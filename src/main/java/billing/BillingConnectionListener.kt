package billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult

// TODO(billing)
class BillingConnectionListener(
    private val mgr: BillingManager,
    private val client: BillingClient,
    private val activity: Activity,
    private val params: BillingFlowParams,
    private val callback: () -> Unit,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
    }

    override fun onBillingServiceDisconnected() {
    }
}
