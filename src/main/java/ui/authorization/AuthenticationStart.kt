package ui.authorization

import android.content.Context

/** Opens the lock screen that fits the device, as Context.startAuthentication does. */
fun startAuthentication(context: Context) = context.startAuthentication()
