/*
 * Do-nothing listener, the default onPositive of createAlertDialog.
 */
package app.ui2

import android.content.DialogInterface

internal object NoOpPositiveListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
