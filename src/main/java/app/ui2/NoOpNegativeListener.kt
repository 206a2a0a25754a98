/*
 * Do-nothing listener, the default onNegative of createAlertDialog.
 */
package app.ui2

import android.content.DialogInterface

internal object NoOpNegativeListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
