/*
 * Checks push handling. NotificationService is built with Robolectric and called the way the
 * messaging SDK would call it. Posted notifications are read back from the shadow
 * NotificationManager, and each notification's content PendingIntent is unpacked to the intent a
 * tap would open. The first test needs a user and a login before the token reaches the backend's
 * devices table. The other two post notifications or fire the receiver directly.
 */
package app.main

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.data.prefs.showChargingNotification
import app.charging.NotificationObject
import app.charging.NotificationType
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.logIn
import testing.nextStarted
import testing.user
import testing.waitUntil
import ui.MainActivity
import ui.NotificationService
import ui.charging.NotificationHandlingReceiver
import ui.station.StationActivity

/** Push messages: the service as the messaging SDK calls it, and the taps on what it posts. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val rule = BackendRule()

    /**
     * A getter, so each read lists everything posted up to that moment.
     */
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The intent a tap on the notification opens last (its task stack's top). */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntents.last()

    /**
     * Builds a data-only RemoteMessage; each pair becomes one data entry.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("device").setData(mapOf(*data)).build()

    @Test
    fun aNewTokenIsSubscribedAndDataMessagesPostGroupedNotificationsThatOpenTheStation() {
        rule.user()
        logIn()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onNewToken("token-1")
        // Token registration runs asynchronously, so the test polls the devices table for a row
        // holding the new token.
        waitUntil { rule.backend.table("devices").values.any { it.has("token") && it["token"].asString == "token-1" } }

        service.onMessageReceived(message("type" to "CONNECTOR_AVAILABLE", "stationID" to "1", "evseID" to "11"))
        service.onMessageReceived(message("type" to "CONNECTOR_AVAILABLE", "stationID" to "2", "evseID" to "21"))
        // Two messages for different stations produce one group summary, told apart by
        // FLAG_GROUP_SUMMARY; single throws if there is none or more than one.
        val summary = posted.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        // The summary counts the messages: two messages give the free-connector text prefixed with
        // "2 x ".
        assertEquals("2 x " + app.getString(R.string.notification_free_connector), summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        // first picks one of the per-station notifications, skipping the summary.
        val station = posted.first { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        assertEquals(app.getString(R.string.notification_free_connector_title), station.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(StationActivity::class.java.name, station.opens().component!!.className)
    }

    @Test
    fun eachTypeOpensItsScreen() {
        showChargingNotification(app, NotificationObject(NotificationType.ProgramExceeded90))
        showChargingNotification(app, NotificationObject(NotificationType.StopCharging))
        // Takes the two notifications in the order they were posted: first ProgramExceeded90, then
        // StopCharging.
        val (exceeded, stopped) = posted
        // The ProgramExceeded90 tap carries SCROLL_TO_POSITION 3; -1 is returned only when the
        // extra is missing.
        assertEquals(3, exceeded.opens().getIntExtra("SCROLL_TO_POSITION", -1))
        assertEquals(MainActivity::class.java.name, stopped.opens().component!!.className)
        // The StopCharging tap opens MainActivity with no scroll position at all.
        assertTrue(!stopped.opens().hasExtra("SCROLL_TO_POSITION"))
    }

    @Test
    fun aTapOnTheChargingNotificationOpensTheChargingTab() {
        val receiver = ComponentName(app, NotificationHandlingReceiver::class.java)
        // getReceiverInfo throws NameNotFoundException for an undeclared receiver, so this also
        // checks the manifest entry.
        app.packageManager.getReceiverInfo(receiver, 0)
        NotificationHandlingReceiver().onReceive(app, Intent().setComponent(receiver))
        // The receiver only starts an activity; the test builds MainActivity from that started
        // intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup().get()
        // Pager page 2 is the charging tab the tap should select.
        waitUntil { main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).currentItem == 2 }
    }
}
