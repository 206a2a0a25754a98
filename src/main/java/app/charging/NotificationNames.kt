package app.charging

import android.content.Context

/*
 * The names the notification helper uses for a push type's rank, wire name and summary text, and
 * for a notification's id.
 */

fun NotificationType.toPriority(): Int = priority()

fun NotificationType.toTypeName(): String = name()

fun getNotificationText(type: NotificationType, context: Context): String = type.text(context)

/** One id per station connector or type, so a new push of the same kind replaces the old one. */
val NotificationObject.id: Int get() = getTypeCode()
