/*
 * Checks the charging notifications on Robolectric. These are the foreground service's
 * running-time notification and where a tap on it leads, the reminder alarm's notification, and
 * the prompt shown when exact alarms are not allowed. Notifications are read from the shadow
 * NotificationManager by id, and alarms are fired by hand through their pending intents. The
 * prompt test also follows a shared-preferences flag that limits the prompt to one showing until
 * the exact-alarm permission broadcast clears it. The last test covers the pure timer helpers and
 * the wording built from their parts.
 */
package app.charging3

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import app.charging.StationAddress
import app.charging.ChargingState
import app.charging.EvseId
import app.charging.GeoLocation
import app.charging.ProviderType
import app.charging.StationId
import app.charging.ValidateStationDetail
import app.charging.getExactAlarmDialogShown
import app.http.TimeQuadruple
import app.ui2.getDefaultPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import sk.zse.drive.R
import testing.app
import testing.dialogTexts
import testing.start
import testing.waitUntil
import ui.MainActivity
import ui.charging.ChargingForegroundService
import ui.charging.ChargingSummaryActivity

/** The charging's notifications: the foreground service, the reminder alarm and the exact-alarm prompt. */
@RunWith(RobolectricTestRunner::class)
class ChargingNotificationsTest {
    /**
     * A getter, so each read gets the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Reads the notification's main text, the EXTRA_TEXT extra, as a String.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun foregroundServiceShowsTheChargingTimeEachMinuteAndItsTapOpensTheTab() {
        val station = ValidateStationDetail(StationId("s1"), "Main", GeoLocation(48.1, 17.1), ProviderType.EON, StationAddress("Main", "1", "Bratislava", null, "SK"), emptyList(), true)
        // The charging started 5 minutes ago, so the first notification should read "Charging for
        // 5 minutes".
        host().startChargingService(ChargingState.Charging(station, null, null, System.currentTimeMillis() - 5 * 60_000, EvseId("E1"), null, false))
        // The intent the host used to start the service is handed to `buildService`, so the
        // service sees the same extras.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ChargingForegroundService::class.java, intent).create().startCommand(0, 1).get()
        // The service runs in the foreground under notification id 654321.
        assertEquals(654321, shadowOf(service).lastForegroundNotificationId)
        val first = notifications.getNotification(654321)
        assertEquals("Charging for 5 minutes", first.text())
        // The test waits until a new notification object is posted under the same id, which shows
        // the text is updated while the service runs.
        waitUntil { notifications.getNotification(654321) !== first }

        first.contentIntent.send()
        val main = awaitStarted(MainActivity::class.java)
        // The tap opens MainActivity asking it to scroll to position 2.
        assertEquals(2, main.getIntExtra("SCROLL_TO_POSITION", -1))

        // Restarted by Android, it gets no intent: it stops itself.
        val restarted = Robolectric.buildService(ChargingForegroundService::class.java).create().get()
        // `onStartCommand` is called with a null intent.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun reminderAlarmPostsItsNotification() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val host = start<ChargingSummaryActivity>()
        // The 3600 passed here appears in the reminder as "60", which is 3600 divided by 60.
        host.scheduleChargingAlarm(System.currentTimeMillis(), 3600)
        val alarm = shadowOf(host.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm is fired by sending its pending intent, because Robolectric does not fire
        // scheduled alarms by itself.
        alarm.operation!!.send()
        // The reminder notification uses id 123000.
        waitUntil { notifications.getNotification(123000) != null }
        assertEquals(app.getString(R.string.notification_charge_message, "60"), notifications.getNotification(123000).text())
    }

    @Test
    fun withoutExactAlarmsThePromptShowsOnceUntilThePermissionChanges() {
        // Exact alarms are not allowed, so scheduling shows the permission prompt instead of
        // setting an alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val host = start<ChargingSummaryActivity>()
        host.scheduleChargingAlarm(System.currentTimeMillis(), 3600)
        val prompt = awaitDialog(null)
        assertEquals(true, app.getString(R.string.alarm_permi_title) in dialogTexts())
        // The positive button opens the system screen for allowing exact alarms.
        prompt.findViewById<Button>(android.R.id.button1).performClick()
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(host).nextStartedActivity.action)
        host.scheduleChargingAlarm(System.currentTimeMillis(), 3600)
        // Scheduling again shows no new dialog: the latest one is still the first prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog())

        // The permission-change broadcast clears the stored "prompt shown" flag, so the next
        // schedule prompts again.
        app.sendBroadcast(Intent("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"))
        waitUntil { !app.getDefaultPreferences().getExactAlarmDialogShown() }
        host.scheduleChargingAlarm(System.currentTimeMillis(), 3600)
        awaitDialog(prompt)
    }

    /** The running timer's parts, and the notification's words for them. */
    @Test
    fun timerText() {
        // 90_061_000 ms is 86_400_000 (one day) plus 3_600_000 (one hour) plus 60_000 (one minute)
        // plus 1_000 (one second), giving one of each part.
        assertEquals(TimeQuadruple(1, 1, 1, 1), durationParts(90_061_000L, 0L))
        // An end before the start gives all zeros, not negative parts.
        assertEquals(TimeQuadruple(0, 0, 0, 0), durationParts(0L, 1_000L))
        val now = System.currentTimeMillis()
        // Thirty seconds falls under the one-minute threshold.
        assertEquals("Charging for less than a minute", app.formatRemainingTime(now - 30_000))
        assertEquals("Charging for 1 hour and 5 minutes", app.formatRemainingTime(now - 65 * 60_000))
        // 25 hours is past one day, so the text stops counting hours.
        assertEquals("Charging for more than a day", app.formatRemainingTime(now - 25 * 3_600_000))
    }
}
