package app.norreto

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import setup.StreamState

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private fun start(action: String): MainService {
        val intent = Intent(action).putExtra("is_fg", true)
        return Robolectric.buildService(MainService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun sent(service: MainService): Intent = shadowOf(service.application).nextStartedActivity

    @Test
    fun wakeUpWithoutCameraGoesForegroundAndReportsTheError() {
        System.setProperty("camera.images", "/nonexistent")
        val service = start(SetupActivity.ACTION_START_STREAM)
        val status = sent(service)
        assertEquals(StreamState.STREAMING, status.getSerializableExtra(SetupActivity.INTENT_EXTRA_STATUS))
        assertTrue(status.getSerializableExtra(SetupActivity.INTENT_EXTRA_ERROR) is IllegalStateException)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("0 recordings", notification.extras.getString(Notification.EXTRA_TEXT))
        val action = notification.actions.single()
        assertEquals(Notification.Action.SEMANTIC_ACTION_NONE, action.semanticAction)
        assertEquals(MainService.ACTION_STOP_CAPTURE, shadowOf(action.actionIntent).savedIntent.action)
    }

    @Test
    fun purchaseIsAnsweredUnpaid() {
        val service = start(SetupActivity.ACTION_ITEM_PURCHASED)
        val answer = sent(service)
        assertEquals(SetupActivity.ACTION_PURCHASE_STATUS_CHANGE, answer.action)
        assertFalse(answer.getBooleanExtra("valid", true))
    }
}
