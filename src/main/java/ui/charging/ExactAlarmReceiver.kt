/*
 * Whenever the exact-alarm permission state changes, resets the stored preference through
 * setExactAlarmDialogShown(false).
 */
package ui.charging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.charging.setExactAlarmDialogShown
import app.ui2.getDefaultPreferences

/**
 * Receives broadcasts SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.
 */
class ExactAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.action == "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED") {
            context.getDefaultPreferences().setExactAlarmDialogShown(false)
        }
    }
}
