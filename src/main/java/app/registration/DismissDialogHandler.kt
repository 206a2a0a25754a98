/*
 * When invoked with a dialog, hides the root view's loading indicator and otherwise ignores the
 * dialog argument.
 */
package app.registration

import android.content.DialogInterface
import android.view.View
import app.ui2.ViewUtils

internal class DismissDialogHandler(
  val rootView: View,
) : (DialogInterface) -> Unit {
  override fun invoke(dialog: DialogInterface) = dismissDialog(dialog)
}

internal fun DismissDialogHandler.dismissDialog(dialog: DialogInterface) {
  ViewUtils.hideLoading(rootView)
}
