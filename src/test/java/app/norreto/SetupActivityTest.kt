/*
 * Drives SetupActivity under Robolectric through its setup flow and checks which navigation
 * destination it reaches after clicks, permission results, activity results and new intents, and
 * what it leaves in the shared preferences. Each test builds a fresh ActivityController through
 * launch, which sets the battery-optimization state first. The helpers post an event, then idle
 * the main looper so that navigation and dialogs settle before anything is asserted. The
 * application's shadow records started services and activities, which the tests read to check
 * outgoing intents. Status updates arrive as new intents carrying a StreamState and an optional
 * Throwable under the activity's extra keys.
 */
package app.norreto

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import app.norreto.SetupActivity.Companion as A
import billing.ActivePurchase
import billing.BillingManager
import billing.PurchaseStatus
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import setup.StreamState
import signaling.PeerConnectionException
import util.ViewHost
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    /**
     * Tests share one application instance, and prefs is the same preference store the activity
     * writes, so assertions read what the activity saved.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = ViewHost.getPreferences(app)
    /**
     * Every launch replaces ctl, and a reads it anew on each access, so after a relaunch the
     * helpers act on the newest activity.
     */
    private lateinit var ctl: ActivityController<SetupActivity>
    private val a get() = ctl.get()

    /**
     * Passing restricted = true marks the package as not ignoring battery optimizations; passing
     * false marks it as exempt.
     */
    private fun battery(restricted: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, !restricted)

    /**
     * The state is set before the activity is built, so it already holds at creation; setup() then
     * takes the activity through create, start and resume, and a null action gives a plain launch
     * intent.
     */
    private fun launch(action: String? = null, restricted: Boolean = false): SetupActivity {
        battery(restricted)
        ctl = Robolectric.buildActivity(SetupActivity::class.java, Intent(app, SetupActivity::class.java).setAction(action)).setup()
        return a
    }

    /**
     * Clicks and new intents can post work to the main looper, so every interaction helper idles
     * it before returning.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    /**
     * newIntent hands the intent to the running activity as a new intent rather than starting
     * another one.
     */
    private fun send(i: Intent) = ctl.newIntent(i).also { idle() }
    /**
     * Both extras are always put, so when e is null the error extra is present with a null value.
     */
    private fun status(s: StreamState, e: Throwable? = null) =
        send(Intent().putExtra(A.INTENT_EXTRA_STATUS, s).putExtra(A.INTENT_EXTRA_ERROR, e))
    private fun nav() = (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    /**
     * The check compares resource entry names rather than raw ids, so a failing assertion names
     * both destinations readably.
     */
    private fun at(id: Int) = assertEquals(a.resources.getResourceEntryName(id), a.resources.getResourceEntryName(nav().currentDestination!!.id))
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * This reads the newest dialog's message view and fails unless that dialog is an AlertDialog
     * with a message.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Each call consumes the next recorded service start, so a second call sees a later start or
     * none at all.
     */
    private fun serviceAction() = shadowOf(app).nextStartedService.action
    /**
     * Each pair gives a permission and whether it was granted; true maps to 0 (PERMISSION_GRANTED)
     * and false to -1 (PERMISSION_DENIED), in the same order as the names.
     */
    private fun permissions(code: Int, vararg granted: Pair<String, Boolean>) {
        a.onRequestPermissionsResult(code, granted.map { it.first }.toTypedArray(), granted.map { if (it.second) 0 else -1 }.toIntArray())
        idle()
    }
    /**
     * This polls up to 500 times, sleeping 10 ms and idling the looper each round, which gives
     * about 5 s in all; the final assertTrue makes a timeout fail the test.
     */
    private fun until(done: () -> Boolean) {
        repeat(500) { if (done()) return; Thread.sleep(10); idle() }
        assertTrue(done())
    }

    /** Clicks from the start screen to the session settings, every permission granted. */
    private fun toSettings() {
        // The order follows the flow: start, request permissions, grant both, pass the battery
        // step, then the purchase step. The battery step passes straight through because launch
        // leaves battery optimizations unrestricted by default.
        click(R.id.start_setup_btn)
        click(R.id.request_permissions_btn)
        permissions(1, CAMERA to true, RECORD_AUDIO to true)
        click(R.id.battery_permission_btn)
        click(R.id.proceed_with_purchase_btn)
        at(R.id.session_settings_screen_action)
    }

    @Test
    fun launchKeepsIdsAndKeys() {
        launch()
        at(R.id.start_screen)
        // The expected uuid1 is the first 8 bytes of the MD5 digest of "model manufacturer",
        // encoded with ViewHost.encodeId.
        val md5 = MessageDigest.getInstance("MD5").digest("${Build.MODEL} ${Build.MANUFACTURER}".toByteArray())
        assertEquals(ViewHost.encodeId(md5.copyOf(8)), prefs.getString("uuid1", null))
        // All three keys must exist after the first launch. Their values are saved so the check
        // after the second launch can show they were not regenerated.
        val kept = prefs.all.filterKeys { it in listOf("uuid2", "ek_video", "ek_files") }
        assertEquals(3, kept.size)
        // A second launch keeps ids and keys, and its intent is handled.
        launch(A.ACTION_SESSION_ACTIVE)
        at(R.id.waiting_screen_action)
        assertEquals(kept, prefs.all.filterKeys { it in kept.keys })
    }

    @Test
    fun startSetup() {
        launch()
        val button = v<View>(R.id.start_setup_btn)
        click(R.id.start_setup_btn)
        // The start button must be disabled once it has been clicked.
        assertFalse(button.isEnabled)
        at(R.id.permissions_screen_action)
    }

    @Test
    fun permissionResults() {
        launch()
        click(R.id.start_setup_btn)
        click(R.id.request_permissions_btn)
        val req = shadowOf(a).lastRequestedPermission
        // The request covers three permissions and uses request code 1, but the results fed back
        // below answer only for camera and audio.
        assertEquals(listOf(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS), req.requestedPermissions.toList())
        assertEquals(1, req.requestCode)
        // A denied camera leads to the denied screen, even though audio is granted.
        permissions(1, CAMERA to false, RECORD_AUDIO to true)
        at(R.id.permission_denied_screen_action)
        // Audio denied: the dialog's negative button asks again, cancelling goes on to the battery step.
        permissions(1, CAMERA to true, RECORD_AUDIO to false)
        assertEquals(a.getString(R.string.audio_permissions_explanation), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button asks again for audio alone, not for the whole set.
        assertEquals(listOf(RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        permissions(1, RECORD_AUDIO to false)
        ShadowDialog.getLatestDialog().cancel()
        idle()
        at(R.id.backgrounding_info_screen_action)
        // Everything granted already: no request.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        // This is a fresh activity. With both permissions already held, the request button goes
        // straight to the granted destination.
        launch()
        click(R.id.start_setup_btn)
        click(R.id.request_permissions_btn)
        at(R.id.permissions_granted_action)
    }

    @Test
    fun deniedScreen() {
        launch()
        click(R.id.start_setup_btn)
        click(R.id.request_permissions_btn)
        // When there is no rationale to show, the positive button on the denied screen opens the
        // app's details page in system settings.
        permissions(1, CAMERA to false)
        // Without a rationale to show: the app's settings.
        click(R.id.permission_dialog_positive_btn)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:app.norreto", settings.dataString)
        // After the settings page is opened, the flow goes back to the screen before the
        // permission request.
        at(R.id.pre_permissions_screen_action)
        click(R.id.request_permissions_btn)
        permissions(1, CAMERA to false)
        // Once the system reports a rationale, the same button asks again for camera and audio
        // in-app and disables itself.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val button = v<View>(R.id.permission_dialog_positive_btn)
        click(R.id.permission_dialog_positive_btn)
        assertFalse(button.isEnabled)
        assertEquals(listOf(CAMERA, RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun batteryStep() {
        // This launch leaves battery optimizations in force, so granting the permissions leads to
        // the battery request.
        launch(restricted = true)
        click(R.id.start_setup_btn)
        click(R.id.request_permissions_btn)
        permissions(1, CAMERA to true, RECORD_AUDIO to true)
        // In two rounds the settings request is answered with result code 0. Each time the flow
        // stays on the backgrounding screen, and in the first round a click on the battery button
        // starts the second request.
        repeat(2) {
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, req.intent.action)
            assertEquals("package:app.norreto", req.intent.dataString)
            shadowOf(a).receiveResult(req.intent, 0, null)
            idle()
            at(R.id.backgrounding_info_screen_action)
            if (it == 0) click(R.id.battery_permission_btn)
        }
        // Once the package is exempt, the battery button moves on to the permission info screen
        // without another request.
        battery(restricted = false)
        click(R.id.battery_permission_btn)
        at(R.id.permission_info_screen_action)
        // When both permissions are already granted, the more-info button on the granted screen
        // leads back to the backgrounding screen.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        launch()
        click(R.id.start_setup_btn)
        click(R.id.request_permissions_btn)
        click(R.id.more_warn_info_btn)
        at(R.id.backgrounding_info_screen_action)
    }

    @Test
    fun sessionSettings() {
        // The session screens then tell whether a password protects the session.
        for ((password, line) in listOf("secret" to R.string.password_protected, "" to R.string.no_password)) {
            launch()
            toSettings()
            v<EditText>(R.id.password_et).setText(password)
            // Index 2 of the spinner must be stored as orientation_mode 2.
            v<Spinner>(R.id.orientation_mode_spinner).setSelection(2)
            click(R.id.enter_password_btn)
            // The password reaches the preferences asynchronously, so the test polls for it. The
            // empty-password round checks that "" is stored as it is.
            until { prefs.getString("password", null) == password }
            assertEquals(2, prefs.getInt("orientation_mode", -1))
            assertFalse(v<View>(R.id.enter_password_btn).isEnabled)
            // The waiting screen shows whether a password protects the session, taken from what
            // was saved.
            send(Intent(A.ACTION_SESSION_ACTIVE))
            at(R.id.waiting_screen_action)
            assertEquals(a.getString(line), text(R.id.password_state))
        }
    }

    @Test
    fun plansAndPurchase() {
        launch()
        toSettings()
        // Without a stored purchase, checking plans opens the purchase screen and starts the
        // service with ACTION_CONNECT.
        click(R.id.check_plans_btn)
        at(R.id.purchase_program_screen_action)
        assertEquals(MainService.ACTION_CONNECT, serviceAction())
        click(R.id.manage_price_plan_btn)
        at(R.id.price_plan_screen_action)
        val plans = v<RadioGroup>(R.id.sub_plan_radio_btns)
        // Each plan's radio button is listed as its tag followed by its text, in child order.
        val shown = (0 until plans.childCount).map { (plans.getChildAt(it) as RadioButton).run { "$tag $text" } }
        assertEquals(listOf("monthly €2.99", "yearly €24.99"), shown)
        // The plan prices reach the screen as the "prices" navigation argument: one bundle per
        // plan tag, holding a float price and a currency symbol.
        val yearly = nav().currentBackStackEntry!!.arguments!!.getBundle("prices")!!.getBundle("yearly")!!
        assertEquals(24.99f, yearly.getFloat("price_value"))
        assertEquals("€", yearly.getString("currency_symbol"))
        // The stand-in answers unpaid: the button comes back and the error reaches the activity.
        click(R.id.btn_call_purchase_flow)
        assertEquals(View.VISIBLE, v<View>(R.id.btn_call_purchase_flow).visibility)
        // The intent that the purchase flow started is handed back to the activity, which then
        // shows the no-purchase message.
        send(shadowOf(app).nextStartedActivity)
        assertEquals(a.getString(R.string.no_purchase_status_message), dialogText())
        assertEquals(null, ActivePurchase.load(app))
        // Cancelling the price plan screen returns to the purchase screen.
        click(R.id.cancel_btn)
        at(R.id.purchase_program_screen_action)
    }

    @Test
    fun sessionStart() {
        // The activity starts from a session-active intent, and a failure status that arrives with
        // no session pending only moves nothing.
        launch(A.ACTION_SESSION_ACTIVE)
        status(StreamState.FAILED_CONNECTION)
        at(R.id.waiting_screen_action) // no session pending: only kept
        click(R.id.start_session_btn)
        at(R.id.end_session_action) // the kept status
        click(R.id.setup_close_btn)
        at(R.id.loading_intent_action)
        assertEquals(MainService.ACTION_CONNECT, serviceAction())
        // STARTING and CONNECTED keep the loading screen, but ENDED with an error opens the error
        // screen, whose title is the exception's message.
        status(StreamState.STARTING)
        status(StreamState.CONNECTED)
        at(R.id.loading_intent_action)
        status(StreamState.ENDED, Exception("server gone"))
        at(R.id.error_message_action)
        assertEquals("server gone", text(R.id.error_title))
    }

    @Test
    fun statusErrors() {
        launch()
        // Every case first makes a session pending with ACTION_START_STREAM, because statuses only
        // open the error screen while a session is pending.
        fun check(s: StreamState, e: Throwable?, title: Int, details: String) {
            send(Intent(A.ACTION_START_STREAM))
            status(s, e)
            assertEquals(a.getString(title), text(R.id.error_title))
            assertEquals(details, text(R.id.error_details))
        }
        // The mapping is as follows. A token failure shows the session-set title with the message.
        // A PeerConnectionException shows the RTC title with empty details. Any other exception
        // shows the unknown-error title with its message. ENDED without an error shows the
        // no-connection title with empty details.
        check(StreamState.FAILED_TOKEN, Exception("bad token"), R.string.session_set_failed, "bad token")
        check(StreamState.STREAMING, PeerConnectionException("ice"), R.string.rtc_connection_failed, "")
        check(StreamState.STREAMING, IllegalStateException("no camera"), R.string.unknown_error, "no camera")
        check(StreamState.ENDED, null, R.string.no_connection_to_app, "")
        // STREAMING without error ends the pending session: later statuses are only kept.
        send(Intent(A.ACTION_START_STREAM))
        status(StreamState.STREAMING)
        status(StreamState.FAILED_CONNECTION)
        at(R.id.waiting_screen_action)
    }

    @Test
    fun sessionIntents() {
        launch()
        send(Intent(A.ACTION_START_STREAM))
        // A start request is forwarded to the service under the same action, and the activity
        // waits.
        assertEquals(A.ACTION_START_STREAM, serviceAction())
        at(R.id.waiting_screen_action)
        send(Intent(A.ACTION_STOP_CAPTURE_RESPONSE))
        // A stop-capture response is answered with a dialog that stays showing.
        assertEquals(a.getString(R.string.capture_stopped_message), dialogText())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // STREAMING with no error ends the pending session, so the ENDED status after it does not
        // leave the waiting screen.
        status(StreamState.STREAMING)
        status(StreamState.ENDED, Exception("over"))
        at(R.id.waiting_screen_action)
        // Session over shows its own status, not the one stored before.
        send(Intent(A.ACTION_SESSION_OVER).putExtra(A.INTENT_EXTRA_STATUS, StreamState.ENDED).putExtra(A.INTENT_EXTRA_ERROR, Exception("gone")))
        assertEquals("gone", text(R.id.error_title))
        send(Intent(A.ACTION_SESSION_ACTIVE))
        at(R.id.waiting_screen_action)
        // A start request is dropped while the stored intent marks the session over.
        launch(A.ACTION_SESSION_OVER)
        send(Intent(A.ACTION_START_STREAM))
        // The start screen stays and no service is started, because the launch intent was
        // ACTION_SESSION_OVER.
        at(R.id.start_screen)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun purchaseIntents() {
        launch()
        // Only this call sets a purchase.
        val ok = BillingResult.newBuilder().setResponseCode(0).build()
        BillingManager(app).onPurchasesUpdated(ok, listOf(Purchase("""{"purchaseToken":"t1"}""", "")))
        // The billing manager starts an activity intent, which is delivered to the activity here.
        // The activity then starts the service with ACTION_ITEM_PURCHASED and shows the loading
        // screen.
        send(shadowOf(app).nextStartedActivity)
        assertEquals(A.ACTION_ITEM_PURCHASED, serviceAction())
        at(R.id.loading_intent_action)
        send(Intent(A.ACTION_ITEM_PURCHASE_ERROR))
        // A purchase error leaves the loading screen and shows the no-purchase message.
        assertNotEquals(R.id.loading_intent_action, nav().currentDestination!!.id)
        assertEquals(a.getString(R.string.no_purchase_status_message), dialogText())
        send(Intent(A.ACTION_PURCHASE_STATUS_CHANGE).putExtra("valid", false))
        // A status change with valid false stores the purchase as DECLINED.
        assertEquals(PurchaseStatus.DECLINED, ActivePurchase.load(app)!!.status)
        send(Intent(A.ACTION_PURCHASE_STATUS_CHANGE).putExtra("valid", false).putExtra("expires", 5L))
        // A later valid status replaces the expiry, so the stored value becomes 7 and not 5.
        send(Intent(A.ACTION_PURCHASE_STATUS_CHANGE).putExtra("valid", true).putExtra("expires", 7L))
        assertEquals(7L, ActivePurchase.load(app)!!.expires)
    }

    @Test
    fun purchaseCheck() {
        // The purchase, when there is one, is persisted before launching, so the check-plans click
        // sees it.
        fun plans(p: ActivePurchase?, dest: Int) {
            p?.persist(app)
            launch()
            toSettings()
            click(R.id.check_plans_btn)
            at(dest)
        }
        // Only an OK purchase with a far-off expiry skips the purchase screen and goes to loading.
        // A pending purchase, or an OK one expiring at 1, goes to the purchase screen like no
        // purchase at all.
        val future = Long.MAX_VALUE
        plans(null, R.id.purchase_program_screen_action)
        plans(ActivePurchase("t", PurchaseStatus.PENDING, future), R.id.purchase_program_screen_action)
        plans(ActivePurchase("t", PurchaseStatus.OK, 1L), R.id.purchase_program_screen_action)
        plans(ActivePurchase("t", PurchaseStatus.OK, future), R.id.loading_intent_action)
    }

    @Test
    fun leaving() {
        launch(A.ACTION_SESSION_ACTIVE)
        // With the checkbox ticked, leaving setup finishes the activity and stores skip_setup as
        // true.
        v<CheckBox>(R.id.dont_show_again_checkbox).isChecked = true
        click(R.id.exit_setup_btn)
        until { a.isFinishing }
        assertTrue(prefs.getBoolean("skip_setup", false))
        launch()
        click(R.id.info_btn)
        // The info button opens the app's store listing, built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=app.norreto", shadowOf(a).nextStartedActivity.dataString)
        click(R.id.start_scr_close_btn)
        // The close button on the start screen finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun trimMemory() {
        launch()
        // Hiding the UI does not finish the activity before a session is active.
        a.onTrimMemory(TRIM_MEMORY_UI_HIDDEN)
        assertFalse(a.isFinishing)
        send(Intent(A.ACTION_SESSION_ACTIVE))
        // After the session-active intent, a moderate trim still keeps the activity, but hiding
        // the UI finishes it.
        a.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        assertFalse(a.isFinishing)
        a.onTrimMemory(TRIM_MEMORY_UI_HIDDEN)
        assertTrue(a.isFinishing)
    }
}
