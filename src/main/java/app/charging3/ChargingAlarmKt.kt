/*
 * Builds the charging notification text and controls the charging alarm and the foreground
 * charging service. scheduleChargingAlarm registers a broadcast to ChargingAlarmReceiver at
 * startTime plus delaySeconds. On newer Android without exact-alarm permission, it instead shows a
 * one-time dialog that leads to the system settings. cancelChargingAlarm rebuilds a matching
 * PendingIntent to cancel that broadcast. formatRemainingTime turns a time value into a localized
 * sentence with quantity strings. The service helpers start ChargingForegroundService with a JSON
 * copy of the charging state, or stop it and clear a notification.
 */
package app.charging3

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.base.AppHelpers
import app.charging.ChargingState
import app.charging.getExactAlarmDialogShown
import app.charging.setExactAlarmDialogShown
import androidx.appcompat.app.AppCompatActivity
import app.ui2.getDefaultPreferences
import app.ui2.getNotificationManager
import app.ui2.getStringResource
import app.ui2.showAlertDialog
import sk.zse.drive.R
import ui.charging.ChargingAlarmReceiver
import ui.charging.ChargingForegroundService
import java.util.Date

/**
 * The id of the notification the charging alarm posts.
 */
val alarmNotificationId = 123_000

/**
 * Extra key under which scheduleChargingAlarm stores delaySeconds in the alarm intent.
 */
val notificationTimeKey = "NOTIFICATION_TIME"

fun Context.formatRemainingTime(
    timeMillis: Long,
): String =
    durationParts(start = timeMillis)
        .run {
            // Picks one of four phrasings from the days, hours and minutes that durationParts
            // derives from timeMillis. Any day count above zero hides hours and minutes. Zero
            // hours and zero minutes give the under-a-minute text. Zero hours alone gives only
            // minutes. Otherwise, for example, 2 hours 5 minutes becomes "2", the hours plural,
            // the "and" string, "5" and the minutes plural.
            val formattedTime: String =
                if (days > 0) {
                    getStringResource(R.string.notification_more_then_day)
                } else if (hours == 0 && minutes == 0) {
                    getStringResource(R.string.notification_less_then_minute)
                } else if (hours == 0) {
                    "$minutes ${resources.getQuantityString(R.plurals.notifications_minutes, minutes)}"
                } else {
                    "$hours ${resources.getQuantityString(
                        R.plurals.notifications_hours,
                        hours,
                    )} " +
                        "${getStringResource(R.string.and)} " +
                        "$minutes ${resources.getQuantityString(
                            R.plurals.notifications_minutes,
                            minutes,
                        )}"
                }
            // The chosen phrase is the format argument of notification_charging_message, so that
            // string decides the final wording around it.
            resources.getString(R.string.notification_charging_message, formattedTime)
        }

fun Context.cancelChargingAlarm() {
    // Request code 0 and the ChargingAlarmReceiver component match the PendingIntent built in
    // scheduleChargingAlarm. Android ignores extras when matching intents, so the absent
    // NOTIFICATION_TIME extra does not stop the match.
    PendingIntent.getBroadcast(
        this,
        0,
        Intent(this, ChargingAlarmReceiver::class.java),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, hence the version split. Below that, only
            // FLAG_UPDATE_CURRENT is passed.
            PendingIntent
                .FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        },
    ).also { pIntent ->
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pIntent)
        // Besides removing the alarm, this cancels the PendingIntent token itself, so later sends
        // through it fail.
        pIntent.cancel()
    }
}

/**
 * Top-level, so it is shared by every activity that calls scheduleChargingAlarm. It keeps the last
 * permission dialog so that a new call can cancel it before showing another.
 */
private var alarmDialog: AlertDialog? = null

fun AppCompatActivity.scheduleChargingAlarm(
    startTime: Long?,
    delaySeconds: Long?,
) {
    // When either argument is null, nothing is scheduled and no dialog appears.
    if (startTime != null && delaySeconds != null) {
        // Multiplier that turns delaySeconds into milliseconds for the trigger time.
        val delayMillis = 1_000L
        // Trigger times already in the past are skipped. For example, startTime 1_000_000 and
        // delaySeconds 600 give 1_600_000, which is scheduled only while the current epoch millis
        // are at most that.
        if (startTime + (delaySeconds * delayMillis) >= Date().time) {
            PendingIntent
                .getBroadcast(
                    this,
                    0,
                    Intent(
                        this,
                        ChargingAlarmReceiver::class.java,
                    ).putExtra(notificationTimeKey, delaySeconds),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent
                            .FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    },
                ).also { pendingIntent ->
                    (getSystemService(Context.ALARM_SERVICE) as AlarmManager).also { alarmManager ->
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || alarmManager.canScheduleExactAlarms()) {
                            // Up to API 30 there is no exact-alarm permission to check, and
                            // canScheduleExactAlarms is only reached on API 31+. The same
                            // PendingIntent is both the alarm's operation and the alarm clock's
                            // show intent.
                            alarmManager.setAlarmClock(
                                AlarmManager.AlarmClockInfo(
                                    startTime + (delaySeconds * delayMillis),
                                    pendingIntent,
                                ),
                                pendingIntent,
                            )
                        } else {
                            // Here the alarm is not scheduled at all. The dialog is offered only
                            // while the preference flag is false. Either button sets that flag, so
                            // after the user picks one the dialog is not shown again.
                            if (!getDefaultPreferences().getExactAlarmDialogShown()) {
                                // Cancels any dialog from an earlier call before the reference is
                                // overwritten, so at most one tracked dialog stays open.
                                alarmDialog?.cancel()
                                alarmDialog =
                                    showAlertDialog(
                                        title = getStringResource(R.string.alarm_permi_title),
                                        body = getStringResource(R.string.alarm_perm_text),
                                        positiveText = getStringResource(R.string.alarm_perm_ok),
                                        negativeText = getStringResource(R.string.alarm_perm_cencel),
                                        onPositive = { dialog ->
                                            dialog.dismiss()
                                            Intent()
                                                .apply {
                                                    // Opens the system screen for granting exact-alarm
                                                    // permission. Granting it there does not schedule
                                                    // this alarm; that takes another call.
                                                    action =
                                                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                                }.also { intent ->
                                                    startActivity(intent)
                                                    getDefaultPreferences().setExactAlarmDialogShown(
                                                        true
                                                    )
                                                }
                                        },
                                        onNegative = { dialog ->
                                            dialog.cancel()
                                            getDefaultPreferences().setExactAlarmDialogShown(true)
                                        },
                                    )
                            }
                        }
                    }
                }
        }
    }
}

/**
 * ContextCompat uses startForegroundService on API 26+ and startService before that. The state is
 * sent as Gson JSON under "CHARGING_INFO", and a null state becomes the JSON text "null".
 */
fun View.startChargingService(chargingInfo: ChargingState?) {
    ContextCompat.startForegroundService(
        context,
        Intent(context, ChargingForegroundService::class.java)
            .putExtra(
                "CHARGING_INFO",
                AppHelpers.gson.toJson(chargingInfo),
            ),
    )
}

fun Context.stopChargingService() {
    stopService(Intent(this, ChargingForegroundService::class.java))
    // Removes the notification with this id in addition to stopping the service.
    getNotificationManager().cancel(654321)
}
