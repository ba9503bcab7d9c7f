package setup

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import app.norreto.R

/**
 * Error screen with a message.
 */
data class ErrorMessage(val message: String) : NavDirections {
    override val actionId = R.id.error_message_action
    override val arguments: Bundle get() = bundleOf("message" to message)
}

/**
 * Error screen with a title and, if known, details.
 */
data class ErrorDetails(val title: String, val details: String?) : NavDirections {
    override val actionId = R.id.error_details_action
    override val arguments: Bundle get() = bundleOf("title" to title, "details" to details)
}

/**
 * The loading screen while a session is being set up, else the waiting screen of a running one.
 */
data class SessionState(val passwordEnabled: Boolean, val loading: Boolean) : NavDirections {
    override val actionId = if (loading) R.id.loading_intent_action else R.id.waiting_screen_action
    override val arguments: Bundle get() = bundleOf("password_enabled" to passwordEnabled)
}

/**
 * The price plans, one bundle per product id.
 */
data class PricePlanAction(val prices: Bundle) : NavDirections {
    override val actionId = R.id.price_plan_screen_action
    override val arguments: Bundle get() = bundleOf("prices" to prices)
}
