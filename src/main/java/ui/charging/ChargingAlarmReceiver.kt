/*
 * When the charging alarm fires, cancels it and posts a high-importance notification whose text is
 * the time extra divided by 60. Tapping the notification broadcasts to
 * NotificationHandlingReceiver, and since auto-cancel is off the tap does not dismiss it. The same
 * text feeds both the collapsed and the expanded style.
 */
package ui.charging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.charging3.alarmNotificationId
import app.charging3.cancelChargingAlarm
import app.charging3.notificationTimeKey
import app.ui2.getColorResource
import app.ui2.getNotificationManager
import app.ui2.getStringResource
import sk.zse.drive.R

/**
 * BroadcastReceiver handling expired alarm and displaying notification
 */
class ChargingAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Cancelled first, so the alarm is cleared even if building the notification below throws.
        context.cancelChargingAlarm()

        // Any failure while building or posting is printed and dropped rather than rethrown from
        // the receiver.
        try {
            // Set the flags dependent on OS version
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists only from API 23; newer Android versions require a
                // mutability flag on every PendingIntent, and UPDATE_CURRENT refreshes a matching
                // existing intent.
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The minute count uses integer division of the extra: 1800 gives "30", 150 gives "2",
            // and a missing extra defaults to 0, giving "0".
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from API 26; creating one whose id already
                // exists does not add a second channel, so repeated alarms can run this each time.
                context.getNotificationManager().createNotificationChannel(
                    NotificationChannel(
                        "CHARGING_NOTIFICATION_CHANNEL_ID",
                        context.getStringResource(R.string.notification_channel_charging),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
                NotificationCompat.Builder(context, "CHARGING_NOTIFICATION_CHANNEL_ID")
            } else {
                // Before API 26 the builder takes no channel id.
                NotificationCompat.Builder(context)
            }.setSmallIcon(
                R.drawable.ic_notification_icon
            ).setContentTitle(
                context.getStringResource(R.string.notification_charge_title)
            ).setContentText(
                context.resources.getString(
                    R.string.notification_charge_message,
                    (intent.getLongExtra(notificationTimeKey, 0) / 60).toString()
                )
            ).setColor(
                context.getColorResource(R.color.colorPrimary)
            ).setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(
                        context.resources.getString(
                            R.string.notification_charge_message,
                            (intent.getLongExtra(notificationTimeKey, 0) / 60).toString()
                        )
                    )
            ).setContentIntent(
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, NotificationHandlingReceiver::class.java),
                    flag
                )
            ).setAutoCancel(false)
            // A repeat post with the same id replaces the earlier notification instead of adding
            // one.
            context.getNotificationManager().notify(alarmNotificationId, builder.build())
        } catch (ex: Exception) {
            // Only logs the stack trace; no notification is shown in this case.
            ex.printStackTrace()
        }
    }
}
