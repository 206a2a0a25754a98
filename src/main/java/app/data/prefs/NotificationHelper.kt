/*
 * Posts a charging notification whose title, text, tap target and group all depend on the
 * NotificationType. On API 24 and higher it also posts or replaces a group summary when more than
 * one notification of that type is active. showChargingNotification is the entry point, and
 * buildChargingNotification does all the work in order: channel, builder, content, back stack,
 * post, then summary. Notifications are tagged by the type name and keyed by notification.id. The
 * summary reuses the tag under the id from toPriority().
 */
package app.data.prefs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import app.charging.NotificationObject
import app.charging.NotificationType
import app.charging.StationId
import app.charging.id
import app.charging.getNotificationText
import app.charging.toPriority
import app.charging.toTypeName

import app.ui2.getColorResource
import app.ui2.getNotificationManager
import app.ui2.getStringResource

import sk.zse.drive.R

import ui.MainActivity
import ui.station.createStationIntent

/**
 * This is a public entry point, and it hands all work to the private builder.
 */
fun showChargingNotification(context: Context, notification: NotificationObject) {
    buildChargingNotification(context, notification)
}

/**
 * The order matters. The channel must exist before a channel-bound builder posts, and the
 * individual notification is posted before activeNotifications is read, so it is counted in the
 * summary.
 */
private fun buildChargingNotification(context: Context, notification: NotificationObject) {
    // typeName is both the group key and the notify tag, so notifications of one type share a
    // group and a tag.
    val typeName = notification.type.toTypeName()
    val notificationBuilder: NotificationCompat.Builder
    val taskStackBuilder = TaskStackBuilder.create(context)
    // addParentStack adds the parents that the manifest declares for MainActivity, so Back from
    // the opened screen leads to them.
    taskStackBuilder.addParentStack(MainActivity::class.java)

    // Channels exist only from API 26. Creating a channel whose id already exists does not reset
    // the importance the user chose.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getNotificationManager(context).createNotificationChannel(
            NotificationChannel(
                "NOTIFICATION_CHANNEL_CONNECTOR_AVAILABILITY",
                context.getStringResource(R.string.notification_channel_connector_availability),
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        notificationBuilder = NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_CONNECTOR_AVAILABILITY")
    } else {
        notificationBuilder = NotificationCompat.Builder(context)

    }

    notificationBuilder.setSmallIcon(R.drawable.ic_stat_zse)
    notificationBuilder.setColor(context.getColorResource(R.color.colorPrimary))

    // Each when here is an expression without else, so it must cover every NotificationType
    // subtype. A new subtype needs branches here, in the text, the big text, the tap target and
    // the summary text.
    notificationBuilder.setContentTitle(
        when (notification.type) {
            is NotificationType.StationEvseType -> context.getStringResource(R.string.notification_free_connector_title)
            is NotificationType.StopCharging -> context.getStringResource(R.string.notification_stop_charging_title)
            is NotificationType.ProgramExceeded90 -> context.getStringResource(R.string.notification_program_exceeded_90_title)
            is NotificationType.ProgramExceeded100 -> context.getStringResource(R.string.notification_program_exceeded_100_title)
            is NotificationType.Unrecognized -> context.getStringResource(R.string.notification_unknown)
        }
    )

    notificationBuilder.setContentText(
        when (notification.type) {
            is NotificationType.StationEvseType -> context.getStringResource(R.string.notification_free_connector_message)
            is NotificationType.StopCharging -> context.getStringResource(R.string.notification_stop_charging_message)
            is NotificationType.ProgramExceeded90 -> context.getStringResource(R.string.notification_program_exceeded_90_message)
            is NotificationType.ProgramExceeded100 -> context.getStringResource(R.string.notification_program_exceeded_100_message)
            is NotificationType.Unrecognized -> context.getStringResource(R.string.notification_unknown)
        }
    )

    // The big text repeats the content text so that long messages expand instead of being cut to
    // one line.
    notificationBuilder.setStyle(
        NotificationCompat.BigTextStyle().bigText(
            when (notification.type) {
                is NotificationType.StationEvseType -> context.getStringResource(R.string.notification_free_connector_message)
                is NotificationType.StopCharging -> context.getStringResource(R.string.notification_stop_charging_message)
                is NotificationType.ProgramExceeded90 -> context.getStringResource(R.string.notification_program_exceeded_90_message)
                is NotificationType.ProgramExceeded100 -> context.getStringResource(R.string.notification_program_exceeded_100_message)
                is NotificationType.Unrecognized -> context.getStringResource(R.string.notification_unknown)
            }
        )
    )

    // setAutoCancel dismisses the notification when it is tapped.
    notificationBuilder.setAutoCancel(true)
    notificationBuilder.setGroup(typeName)

    // A StationEvseType notification opens the station screen for its stationId. Both
    // program-exceeded types open MainActivity with SCROLL_TO_POSITION set to 3. The remaining
    // types open MainActivity without extras.
    when (notification.type) {
        is NotificationType.StationEvseType -> {
            val intent = context.createStationIntent(StationId(notification.type.stationId))
            taskStackBuilder.addParentStack(MainActivity::class.java)
            taskStackBuilder.addNextIntent(intent)
        }
        is NotificationType.ProgramExceeded100, is NotificationType.ProgramExceeded90 -> {
            taskStackBuilder.addNextIntent(Intent(context, MainActivity::class.java).putExtra("SCROLL_TO_POSITION", 3))
        }
        is NotificationType.StopCharging, is NotificationType.Unrecognized -> {
            taskStackBuilder.addNextIntent(Intent(context, MainActivity::class.java))
        }
    }

    // notification.id is the request code, so each id gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_IMMUTABLE sets its
    // mutability explicitly.
    notificationBuilder.setContentIntent(taskStackBuilder.getPendingIntent(notification.id, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    // Posting again with the same tag and id replaces the earlier notification instead of adding
    // one.
    getNotificationManager(context).notify(typeName, notification.id, notificationBuilder.build())

    // On lower API levels no summary is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

        val notificationsList = getNotificationManager(context).activeNotifications

        // The filter keeps active notifications in this group but leaves out the summary id. For
        // example, two posted notifications of one type plus an old summary leave 2 entries.
        val groupNotifications = notificationsList.filter({ typeName == it.notification.group }).filter { it.id != notification.type.toPriority() }

        // A summary is posted only when at least two group members are active.
        if (groupNotifications.size > 1) {

            val summaryTaskStackBuilder = TaskStackBuilder.create(context)
            summaryTaskStackBuilder.addParentStack(MainActivity::class.java)
            // Tapping the summary opens MainActivity without extras.
            summaryTaskStackBuilder.addNextIntent(Intent(context, MainActivity::class.java))
            val summaryNotificationBuilder: NotificationCompat.Builder

            summaryNotificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_CONNECTOR_AVAILABILITY")
            } else {
                NotificationCompat.Builder(context)
            }

            summaryNotificationBuilder.setAutoCancel(true)
            summaryNotificationBuilder.setContentTitle(context.getStringResource(R.string.app_name))
            summaryNotificationBuilder.setContentText(
                when (notification.type) {
                    is NotificationType.StationEvseType -> context.getStringResource(R.string.notification_free_connector)
                    is NotificationType.StopCharging -> context.getStringResource(R.string.notification_stop_charging)
                    is NotificationType.ProgramExceeded100 -> context.getStringResource(R.string.notification_exceeded)
                    is NotificationType.ProgramExceeded90 -> context.getStringResource(R.string.notification_exceeded)
                    is NotificationType.Unrecognized -> context.getStringResource(R.string.notification_unknown)
                }
            )
            summaryNotificationBuilder.setSmallIcon(R.drawable.ic_stat_zse)
            summaryNotificationBuilder.setColor(context.getColorResource(R.color.colorPrimary))

            // One inbox line per notification that has a title; untitled ones are skipped, so
            // there can be fewer lines than groupNotifications.size.
            val summaryBigStyle = groupNotifications.filter({ it.notification.extras[Notification.EXTRA_TITLE] != null }).fold(NotificationCompat.InboxStyle()) { bigStyle, it ->
                bigStyle.addLine(
                    (it.notification.extras[Notification.EXTRA_TITLE]).toString()
                )
            }

            // The count is groupNotifications.size, which includes notifications that were skipped
            // above for having no title.
            summaryBigStyle.setSummaryText("${groupNotifications.size} x ${getNotificationText(notification.type, context)}")

            summaryNotificationBuilder.setStyle(summaryBigStyle)
            summaryNotificationBuilder.setGroup(typeName)
            // Sharing the group key and setting setGroupSummary(true) makes this the summary for
            // that group.
            summaryNotificationBuilder.setGroupSummary(true)
            summaryNotificationBuilder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            summaryNotificationBuilder.setContentIntent(summaryTaskStackBuilder.getPendingIntent(notification.id, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // The summary's tag and id are fixed per type, so each new post replaces that type's
            // previous summary.
            getNotificationManager(context).notify(typeName, notification.type.toPriority(), summaryNotificationBuilder.build())
        }
    }
}

/**
 * A file-private wrapper so the builder can pass context explicitly.
 */
private fun getNotificationManager(context: Context) = context.getNotificationManager()
