package ui.station

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import testing.shownDialog

/** Presses a button of the alert dialog shown last (an AppCompat alert dialog) and runs its handler. */
fun pressDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
    (shownDialog() as AlertDialog).getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
