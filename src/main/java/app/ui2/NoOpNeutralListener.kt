/*
 * Do-nothing listener, the default onNeutral of createAlertDialog.
 */
package app.ui2

import android.content.DialogInterface

internal object NoOpNeutralListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
