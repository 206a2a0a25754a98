/*
 * Logs out one logged-in user who has a pending charging alarm, then checks every side effect. The
 * session must become EmptyState, the alarm must be cancelled and the charging foreground service
 * stopped. WelcomeActivity must be the single activity started, with no LOGOUT_TEXT extra.
 */
package app.data.prefs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.charging.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.BackendRule
import testing.app
import testing.latest
import testing.logIn
import ui.intro.started
import testing.user
import testing.waitUntil
import ui.charging.ChargingAlarmReceiver
import ui.charging.ChargingForegroundService

/** Logging out: the session goes, charging's service and alarm stop, and Welcome opens. */
@RunWith(RobolectricTestRunner::class)
class LogOutTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun logOutClearsTheSessionStopsChargingAndOpensWelcome() {
        rule.user()
        logIn()
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is built from ChargingAlarmReceiver with request code 0. The empty alarm list
        // asserted below shows that logout cancelled this alarm.
        val alarm = PendingIntent.getBroadcast(app, 0, Intent(app, ChargingAlarmReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000, alarm)

        app.logOutUser("en") // the language is no dialog text
        val session = app.observeSession().latest()
        waitUntil { session() == SessionState.EmptyState }
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        // The next stopped service must be the charging foreground service.
        assertEquals(ChargingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val welcome = started().single()
        // Compares the class name and the missing extra as one list, so a failure reports both.
        assertEquals(listOf("ui.intro.WelcomeActivity", false), listOf(welcome.component!!.className, welcome.hasExtra("LOGOUT_TEXT")))
    }
}
