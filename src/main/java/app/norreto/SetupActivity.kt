/*
 * Drives the setup and session screens from one activity: it reads the action of each launching or
 * new intent, forwards start, connect and purchase actions to MainService, and moves the
 * navigation graph to the matching screen. Status extras (a StreamState plus an optional error)
 * are turned into session, error or end screens by handleIntentExtra, and sessionPending decides
 * whether later intents are read that way too. Button clicks, all routed through onClick by view
 * id, walk the user through permissions, battery exemption, price plans and the billing flow.
 * onCreate must run first: it sets navController, loads or creates stored ids and keys, then
 * handles the starting intent.
 */
package app.norreto

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import billing.ActivePurchase
import billing.BillingConnectionListener
import billing.BillingManager
import billing.PurchaseStatus
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import setup.DialogCancelListener
import setup.ErrorDetails
import setup.ErrorMessage
import setup.PricePlanAction
import setup.RecordAudioListener
import setup.SessionState
import setup.StreamState
import app.norreto.signaling.AuthState
import signaling.PeerConnectionException
import util.ViewHost
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.KeyGenerator

/**
 * Serves as the single click handler; onClick dispatches on the clicked view's id, so each button
 * id below maps to one step of the setup flow.
 */
class SetupActivity : AppCompatActivity(), View.OnClickListener {
    companion object {
        const val DEFAULT_REQUEST_CODE = 0
        /**
         * These strings are matched against intent actions in handleIntent; ACTION_START_STREAM
         * and ACTION_ITEM_PURCHASED are also reused as the actions of intents sent to MainService.
         */
        const val ACTION_START_STREAM = "wake_up"
        const val ACTION_SESSION_ACTIVE = "active"
        const val INTENT_EXTRA_STATUS = "status"
        const val INTENT_EXTRA_ERROR = "error"
        const val ACTION_ITEM_PURCHASED = "item_purchased"
        const val ACTION_ITEM_PURCHASE_ERROR = "item_purchase_error"
        const val ACTION_PURCHASE_STATUS_CHANGE = "purchase_status_change"
        const val ACTION_STOP_CAPTURE_RESPONSE = "stop capture"
        const val ACTION_SESSION_OVER = "session over"
    }

    /**
     * Created on first use from the application context, so it keeps no reference to this
     * activity.
     */
    private val stateHolder by lazy {
        AuthState(applicationContext)
    }
    private val billingManager by lazy {
        BillingManager(applicationContext)
    }
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; whatever the settings screen returns, the user is sent on to the
     * backgrounding info screen.
     */
    private val batterySettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            navController.navigate(ActionOnlyNavDirections(R.id.backgrounding_info_screen_action))
        }
    private lateinit var navController: NavController
    private val captureDialog by lazy {
        SetupDialogs.createCaptureDialog(this)
    }
    /**
     * Set when a session start is requested; while true, status extras on later intents are read
     * by updateIntent. The terminal states ENDED, FAILED_CONNECTION, FAILED_TOKEN and STREAMING
     * clear it, while STARTING and CONNECTED leave it set.
     */
    private var sessionPending = false

    private lateinit var instanceId: String
    private lateinit var billingKey: String
    private lateinit var password: String

    /**
     * Below API 23 this is always false, so the exemption step is skipped there; it is true only
     * when the power manager exists and the package is not exempt from optimizations.
     */
    private fun isBatteryRestricted(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager?

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && pm != null && !pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Returns true only when it launched the system request; callers navigate themselves only on
     * false, because on true the launcher's callback does the navigation.
     */
    private fun requestBatteryExemption(): Boolean {
        return if (!isBatteryRestricted()) {
            false
        } else {
            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            i.data = Uri.parse("package:$packageName")
            batterySettingsLauncher.launch(i)
            true
        }
    }
    /**
     * Camera is always asked for, audio only when chosen, notifications only on API 33+ when
     * asked. The request code records whether audio was included, e.g. (true, true) on API 34 asks
     * for three permissions with code 1, which onRequestPermissionsResult reads as audioRequested.
     */
    private fun requestPermissions(shouldRecordAudio: Boolean, shouldRequestNotification: Boolean) {
        val permissionsToRequest = arrayListOf(Manifest.permission.CAMERA)
        if (shouldRecordAudio) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }

        if (Build.VERSION.SDK_INT >= 33 && shouldRequestNotification) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), if (shouldRecordAudio) 1 else 0)
    }

    /**
     * Returns the StreamState stored under the status extra of the activity's current intent, or
     * null when there is none.
     */
    private fun getDataFromAppServer(): StreamState? {
        return intent?.getSerializableExtra(INTENT_EXTRA_STATUS) as StreamState?
    }

    /**
     * Returns false only when the current intent has no status; every state, including those
     * without a branch of their own, counts as handled.
     */
    private fun handleIntentExtra(): Boolean {
        return when (getDataFromAppServer()) {
            StreamState.ENDED -> {
                // Falls back to the no-connection string when there is no error or the error has
                // no message.
                val error = intent.getSerializableExtra(INTENT_EXTRA_ERROR) as Exception?
                val errMsg = if (error != null && error.message != null) error.message!! else getString(R.string.no_connection_to_app)
                navController.navigate(ErrorMessage(errMsg))
                sessionPending = false
                true
            }
            StreamState.FAILED_CONNECTION -> {
                navController.navigate(ActionOnlyNavDirections(R.id.end_session_action))
                sessionPending = false
                true
            }
            StreamState.FAILED_TOKEN -> {
                val title = getString(R.string.session_set_failed)
                val errorMsg = (intent.getSerializableExtra(INTENT_EXTRA_ERROR) as Exception).message
                navController.navigate(ErrorDetails(title, errorMsg))
                sessionPending = false
                true
            }
            // Shows the session screen without clearing sessionPending, so the next status intent
            // is still read.
            StreamState.STARTING -> {
                navController.navigate(
                    SessionState(
                        stateHolder.passwordEnabled,
                        true
                    )
                )
                true
            }
            StreamState.CONNECTED -> {
                navController.navigate(
                    SessionState(
                        stateHolder.passwordEnabled,
                        true
                    )
                )
                true
            }
            StreamState.STREAMING -> {
                // The stored error is rethrown only to dispatch on its type: a
                // PeerConnectionException gives the RTC failure title with no details, any other
                // Exception the unknown-error title with its message. With no error nothing is
                // shown, but the session is still marked as no longer pending.
                try {
                    val err = intent.getSerializableExtra(INTENT_EXTRA_ERROR) as Throwable?
                    if (err != null) {
                        throw err
                    }
                } catch (e: PeerConnectionException) {
                    e.printStackTrace()
                    val title = getString(R.string.rtc_connection_failed)
                    navController.navigate(ErrorDetails(title, null))
                } catch (e: Exception) {
                    e.printStackTrace()
                    val title = getString(R.string.unknown_error)
                    navController.navigate(ErrorDetails(title, e.message))
                }

                sessionPending = false
                true
            }
            null -> false
            else -> true
        }
    }

    /**
     * Sends a connect action to MainService through the same foreground-aware start as the other
     * service intents.
     */
    private fun connectService() {
        val serviceIntent = Intent(applicationContext, MainService::class.java)
        serviceIntent.action = "connect"
        startServiceCompat(serviceIntent)
    }

    /**
     * The service is told of the purchase before the session screen is shown.
     */
    private fun processItemPurchased() {
        val serviceIntent = Intent(applicationContext, MainService::class.java)
        serviceIntent.action = ACTION_ITEM_PURCHASED
        startServiceCompat(serviceIntent)

        startPendingSession()
    }

    /**
     * Holds the activity's monitor, the same lock updateIntent takes, so setting sessionPending
     * and reading the intent do not interleave. When the current intent carries no status, the
     * session screen is shown with the stored password flag.
     */
    @Synchronized
    private fun startPendingSession() {
        sessionPending = true
        if (!handleIntentExtra()) {
            val pw = stateHolder.passwordEnabled
            navController.navigate(SessionState(pw, true))
        }

    }

    /**
     * The intent is stored first so handleIntentExtra reads its extras; it is only interpreted
     * when a session is pending, otherwise it is just kept.
     */
    private fun updateIntent(intent: Intent) {
        synchronized(this) {
            setIntent(intent)

            if (sessionPending) {
                handleIntentExtra()
            }
        }
    }

    /**
     * Called from onCreate with the launching intent and from onNewIntent with each later one;
     * actions not listed fall through to updateIntent.
     */
    fun handleIntent(intent: Intent) {
        when(intent.action) {
            ACTION_ITEM_PURCHASED -> processItemPurchased()
            ACTION_START_STREAM -> {
                // In onCreate this is the same intent, but from onNewIntent it is the last stored
                // one, so once a session-over intent has been stored, wake-up intents are ignored
                // until another intent replaces it.
                val currentIntent = getIntent()
                val action = currentIntent?.action
                if (action == SetupActivity.ACTION_SESSION_OVER) {
                    return
                }
                val serviceIntent = Intent(applicationContext, MainService::class.java)
                serviceIntent.action = ACTION_START_STREAM
                startServiceCompat(serviceIntent)
                // Marked pending so status intents that the service sends later are interpreted.
                sessionPending = true
                val pw = stateHolder.passwordEnabled
                navController.navigate(
                    SessionState(pw, false)
                )
            }
            ACTION_SESSION_OVER -> {
                // Stored first, so its own status and error extras are the ones read.
                setIntent(intent)
                handleIntentExtra()
            }
            ACTION_SESSION_ACTIVE -> {
                val pw = stateHolder.passwordEnabled
                navController.navigate(
                    SessionState(pw, false)
                )
            }
            ACTION_STOP_CAPTURE_RESPONSE -> {
                captureDialog.show()
            }
            ACTION_ITEM_PURCHASE_ERROR -> {
                val currentDest = navController.currentDestination

                // Removes the loading screen only when it is the one showing, so the alert appears
                // over the previous screen.
                if (currentDest != null && currentDest.id == R.id.loading_intent_action) {
                    navController.popBackStack()
                }
                val alert = MaterialAlertDialogBuilder(this)
                val okString = getString(android.R.string.ok)
                alert.setPositiveButton(okString) { dialog, _ -> dialog.dismiss() }
                alert.setCancelable(true)
                alert.setTitle(getString(R.string.no_purchase_status_title))
                alert.setMessage(getString(R.string.no_purchase_status_message))
                alert.create().show()
            }
            ACTION_PURCHASE_STATUS_CHANGE -> {
                // Read before the extras are checked; it is only used in the branch without an
                // expiry.
                val activePurchase = billingManager.purchase
                // With an expires extra only a valid result updates the expiry and an invalid one
                // is ignored; without it the active purchase, if any, becomes OK or DECLINED (a
                // missing valid extra reads as false, so DECLINED) and is persisted.
                if (intent.hasExtra("expires")) {
                    val isValid = intent.getBooleanExtra("valid", false)
                    if (isValid) {
                        val expiryMillis = intent.getLongExtra("expires", 0)
                        billingManager.updateExpiry(expiryMillis)
                    }

                } else {
                    if (activePurchase is ActivePurchase) {
                        val status = if (intent.getBooleanExtra("valid", false)) {
                            PurchaseStatus.OK
                        } else {
                            PurchaseStatus.DECLINED
                        }
                        activePurchase.status = status
                        activePurchase.persist(applicationContext)
                    }
                }
            }
            else -> updateIntent(intent)
        }
    }

    /**
     * On API 26+ the service is started as a foreground service and flagged with the is_fg extra;
     * older versions use a plain start.
     */
    private fun startServiceCompat(serviceIntent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceIntent.putExtra("is_fg", true)
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * A null view matches no id, so nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.start_setup_btn -> {
                (v as Button).isEnabled = false
                billingManager.reset()
                navController.navigate(ActionOnlyNavDirections(R.id.permissions_screen_action))
            }
            R.id.request_permissions_btn -> {
                (v as Button).isEnabled = false
                val recordAudio = findViewById<CheckBox>(R.id.record_audio_checkbox).isChecked
                // Skip the request when everything needed is already granted
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && (!recordAudio || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && !isBatteryRestricted()
                ) {
                    // Everything needed is already granted, so the permission request is skipped
                    // and the flow moves on directly.
                    navController.navigate(ActionOnlyNavDirections(R.id.permissions_granted_action))
                } else {
                    // This path also asks for notifications; the retry from the permission dialog
                    // does not.
                    requestPermissions(recordAudio, true)
                }
            }
            R.id.exit_setup_btn -> {
                // When the box is checked, finishing waits inside the coroutine until skipSetup
                // returns, so the choice is saved before the task is removed.
                if (findViewById<CheckBox>(R.id.dont_show_again_checkbox).isChecked) {
                    lifecycleScope.launch {
                        stateHolder.skipSetup()
                        finishAndRemoveTask()
                    }
                } else {
                    finishAndRemoveTask()
                }
            }
            R.id.start_scr_close_btn -> {
                finishAndRemoveTask()
            }
            R.id.info_btn -> {
                // Built from the app's own package name, so it points to this app's store page.
                val appLink = "https://play.google.com/store/apps/details?id=${packageName}"

                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(appLink))
                )
            }
            R.id.enter_password_btn -> {
                (v as Button).isEnabled = false
                // The typed password replaces the one loaded or generated in onCreate and is saved
                // together with the orientation spinner's position.
                val pw = findViewById<EditText>(R.id.password_et).text.toString()
                password = pw

                val orientationMode = findViewById<Spinner>(R.id.orientation_mode_spinner).selectedItemPosition

                lifecycleScope.launch {
                    stateHolder.saveSettings(password, orientationMode)
                }

            }

            // Requires productDetails to hold an entry for every product id. Each product gets a
            // bundle with the formatted price of the first pricing phase of its first subscription
            // offer, or its one-time price, plus a numeric value and currency symbol, all keyed by
            // product id.
            R.id.manage_price_plan_btn -> {
                val priceDataMap = Bundle()
                for (itemID in billingManager.productIds) {
                    val priceData = Bundle()
                    val productDetails = billingManager.productDetails[itemID]!!
                    val text = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
                        ?: productDetails.oneTimePurchaseOfferDetails?.formattedPrice!!
                    priceData.putString("formatted_price", text)
                    val priceNumber = billingManager.getPriceValue(itemID)
                    priceData.putFloat("price_value", priceNumber)
                    val symbol = billingManager.getCurrencySymbol(itemID)
                    priceData.putString("currency_symbol", symbol)
                    priceDataMap.putBundle(itemID, priceData)
                }
                val navArgs = PricePlanAction(priceDataMap)
                navController.navigate(navArgs)
            }
            R.id.more_warn_info_btn -> {
                navController.navigate(ActionOnlyNavDirections(R.id.backgrounding_info_screen_action))
            }

            R.id.cancel_btn -> {
                navController.popBackStack()
            }

            // Hides the button and shows the spinner; the callback makes the button visible again
            // on the UI thread. A radio button must be checked, since its tag supplies the product
            // id.
            R.id.btn_call_purchase_flow -> {
                (v as Button).visibility = View.GONE
                val spinner = findViewById<ProgressBar>(R.id.plan_purchase_spinner)
                spinner?.visibility = View.VISIBLE
                val btnID = findViewById<RadioGroup>(R.id.sub_plan_radio_btns).checkedRadioButtonId

                val mgr = billingManager
                val rb = findViewById<RadioButton>(btnID)
                val productId = rb.tag as String
                val accountId = instanceId
                val profileId = billingKey
                val callback = { runOnUiThread { v.visibility = View.VISIBLE } }

                // Locked on the manager so checking and replacing its billingClient cannot race
                // with other code locking the same object. Only subscription products carry an
                // offer token; one-time products are sent without one.
                synchronized(mgr) {
                    val productDetails = mgr.productDetails[productId]!!
                    val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
                    val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                    if (offerToken != null) {
                        paramsBuilder.setOfferToken(offerToken)
                    }
                    val productDetailsParamsList = listOf(paramsBuilder.build())
                    // instanceId and billingKey from onCreate are passed as the account and
                    // profile ids of the purchase.
                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .build()
                    val client = mgr.billingClient
                    if (client != null) {
                        mgr.launchBillingFlow(client, this, flowParams, callback)
                    } else {
                        // Connect first; the flow is launched once the client is ready
                        val newClient = BillingClient.newBuilder(mgr.context)
                            .setListener(mgr)
                            .build()
                        newClient.startConnection(BillingConnectionListener(mgr, newClient, this, flowParams, callback))
                        mgr.billingClient = newClient
                    }
                }

            }
            R.id.proceed_with_purchase_btn -> {
                // The purchase is confirmed before moving to the session settings screen.
                BillingManager.confirmPurchase(billingManager)
                navController.navigate(ActionOnlyNavDirections(R.id.session_settings_screen_action))
            }

            R.id.setup_close_btn -> {
                // Pending is set before the service is connected, so status intents sent back
                // after connecting are interpreted.
                sessionPending = true
                val pw = stateHolder.passwordEnabled
                navController.navigate(SessionState(pw, true))
                connectService()
            }
            R.id.check_plans_btn -> {
                // Compared with true so a null result counts as not subscribed; the service is
                // connected in either case.
                if (billingManager.isSubscribed() == true) {
                    startPendingSession()
                } else {
                    navController.navigate(ActionOnlyNavDirections(R.id.purchase_program_screen_action))
                }
                connectService()
            }
            R.id.start_session_btn -> {
                startPendingSession()
            }
            R.id.permission_dialog_positive_btn -> {
                (v as Button).isEnabled = false
                // On API 23+ a false rationale result after a request usually means the user chose
                // not to be asked again, so app settings are opened; NEW_TASK is needed because
                // the activity is started from the application context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                {
                    val applicationContext = applicationContext
                    val settingsActivity = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", applicationContext.packageName, null)
                    settingsActivity.data = uri
                    settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    applicationContext.startActivity(settingsActivity)

                    navController.navigate(ActionOnlyNavDirections((R.id.pre_permissions_screen_action)))
                } else {
                    // Retries with the stored audio choice and without asking for notifications.
                    requestPermissions(stateHolder.recordAudio, false)
                }

            }
            R.id.battery_permission_btn -> {

                // If an exemption is still needed the button is disabled and the launcher's
                // callback navigates; otherwise the flow moves on at once.
                if (isBatteryRestricted()) {
                    (v as Button).isEnabled = false
                    requestBatteryExemption()
                } else {
                    navController.navigate(
                        ActionOnlyNavDirections(
                            R.id.permission_info_screen_action)
                    )
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_activity)

        // The main_activity layout must contain the nav host fragment, otherwise this cast throws.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        val appContext = applicationContext

        val prefs = ViewHost.getPreferences(appContext)

        // Both ids are reused only when both are stored; if either is missing, both are rebuilt
        // and written in one commit.
        if (prefs.contains("uuid1") && prefs.contains("uuid2")) {
            instanceId = prefs.getString("uuid1", null)!!
            billingKey = prefs.getString("uuid2", null)!!
        } else {
            val editor = prefs.edit()
            val digest = MessageDigest.getInstance("MD5")
            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            val combined = "$model $manufacturer"
            val bytes = combined.toByteArray()
            val hashBytes = digest.digest(bytes)
            // MD5 yields 16 bytes; copyOfRange(0, 8) keeps bytes 0 to 7, so devices with the same
            // model and manufacturer get the same instanceId.
            instanceId = ViewHost.encodeId(hashBytes.copyOfRange(fromIndex = 0, toIndex = 8))
            val billing = ViewHost.encodeId(null)
            billingKey = billing
            editor.putString("uuid2", billing)
            editor.putString("uuid1", instanceId).commit()
        }
        // Lazy, so the generator is only created when a key is actually missing.
        val keyGenerator by lazy { KeyGenerator.getInstance("AES") }
        val keyNames = MainService.keyNames

        // Covers the first two names of MainService.keyNames; each gets a generated AES key stored
        // Base64 without line breaks under "ek_" plus its name, and an existing key is never
        // replaced.
        for (i in 0 until 2) {
            val key = "ek_${keyNames[i]}"
            if (!prefs.contains(key)) {
                val secretKey = keyGenerator.generateKey()
                val encoded = secretKey.encoded
                val base64key = Base64.encodeToString(encoded, Base64.NO_WRAP)
                val ed = prefs.edit()
                ed.putString(key, base64key)
                ed.commit()
            }
        }

        // Uses the stored password, or else 8 characters each picked by SecureRandom.nextInt(64)
        // from a 64-character alphabet; this line does not write the generated value to prefs.
        password = prefs.getString("password", null)
            ?: SecureRandom().let { random ->
                (1..8).map { random.nextInt(64) }
                    .map { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@"[it] }
                    .joinToString("")
            }

        // Runs last so navController, the ids and the password are ready for every branch of
        // handleIntent.
        handleIntent(intent)
    }

    /**
     * onNewIntent does not call setIntent; only handleIntent's session-over and fallback paths
     * store the intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored.
        intent?.let {
            handleIntent(it)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 1 is what requestPermissions uses when audio was included.
        val audioRequested = requestCode == 1

        // A camera denial ends the flow at the denied screen, before audio or battery are
        // considered; an empty result, as when the request is interrupted, passes both loops and
        // reaches the battery step.
        for (i in permissions.indices) {
            if (permissions[i] == Manifest.permission.CAMERA) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    navController.navigate(ActionOnlyNavDirections(R.id.permission_denied_screen_action))
                    return
                }
            }
        }
        if (audioRequested) {
            for (i in permissions.indices) {
                if (permissions[i] == Manifest.permission.RECORD_AUDIO) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        val alert = MaterialAlertDialogBuilder(this)
                        alert.setTitle(getString(R.string.audio_permission_required))
                        val yesMsg = getString(R.string.okay_real)
                        // Accepting continues with the same battery step as the normal path.
                        alert.setPositiveButton(yesMsg) { _, _ ->
                            if (!requestBatteryExemption()) {
                                navController.navigate(ActionOnlyNavDirections(R.id.backgrounding_info_screen_action))
                            }
                        }
                        val noMsg = getString(R.string.audio_denial_myth_confirm)
                        // Declining is handed to RecordAudioListener along with the request code,
                        // and cancelling to DialogCancelListener.
                        alert.setNegativeButton(noMsg, RecordAudioListener(this, requestCode))

                        alert.setOnCancelListener(DialogCancelListener(this))
                        alert.setCancelable(true)
                        alert.setMessage(getString(R.string.audio_permissions_explanation))
                        alert.create().show()
                        return
                    }
                }
            }
        }

        // Reached when all requested permissions were granted; goes straight to the info screen
        // when no exemption is needed.
        if (!requestBatteryExemption()) {
            navController.navigate(ActionOnlyNavDirections(R.id.backgrounding_info_screen_action))
        }

    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        val dest = navController.currentDestination
        // Only the waiting screen reacts to memory pressure; on any listed level, e.g.
        // TRIM_MEMORY_UI_HIDDEN when its UI is no longer visible, the activity finishes, while
        // other levels such as TRIM_MEMORY_RUNNING_MODERATE leave it running.
        if (dest != null && dest.id == R.id.waiting_screen_action) {
            val levelMatch = when (level) {
                TRIM_MEMORY_BACKGROUND -> true
                TRIM_MEMORY_MODERATE -> true
                TRIM_MEMORY_COMPLETE -> true
                TRIM_MEMORY_RUNNING_LOW -> true
                TRIM_MEMORY_RUNNING_CRITICAL -> true
                TRIM_MEMORY_UI_HIDDEN -> true
                else -> false
            }
            if (levelMatch) {
                finish()
            }
        }
    }
}
