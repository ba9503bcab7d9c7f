package app.norreto

import android.app.Notification
import android.content.Intent
import app.recording.RecordingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private fun start(action: String): MainService {
        val intent = Intent(action).putExtra("is_fg", true)
        return Robolectric.buildService(MainService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun sent(service: MainService): Intent = shadowOf(service.application).nextStartedActivity

    @Test
    fun foregroundNotificationHasStopAction() {
        val service = start("none")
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

    @Test
    fun stopActionFinishesSessionAndAnswers() {
        val service = start("none")
        ShadowStatFs.registerStats(service.filesDir, 100000, 100000, 100000)
        val manager = service.recordingManager
        val segment = File(manager.recordingDir.apply { mkdirs() }, "a.ts").apply { writeBytes(ByteArray(10)) }
        manager.onSegmentComplete(segment, 1000L, 0L, 1000000L)
        service.onStartCommand(Intent(MainService.ACTION_STOP_CAPTURE), 0, 2)
        assertTrue((manager.sessions.last as RecordingSession).finished)
        assertEquals(SetupActivity.ACTION_STOP_CAPTURE_RESPONSE, sent(service).action)
    }
}
