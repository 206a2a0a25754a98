/*
 * Handles taps on charging notifications by starting the main activity with the argument 2.
 */
package ui.charging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.data.prefs.startMainActivity

class NotificationHandlingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.startMainActivity(2)
    }
}
