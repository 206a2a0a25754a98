/*
 * Reacts to the result of a profile edit. Success opens a non-cancellable dialog whose OK button
 * hides the loading indicator through DismissDialogHandler. Failure logs the error and shows a
 * snackbar in the registration coordinator, and any other state does nothing.
 */
package app.registration

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.api.ApiError
import app.http.DataState
import app.http.Empty
import app.http.Result2
import app.http.describeParsingError
import app.http.logError
import sk.zse.drive.R.id as ViewIds
import app.ui2.ViewUtils
import app.ui2.createAlertDialog
import sk.zse.drive.R

internal class EditProfileStateBinder(
  val rootView: View,
) : (Empty, Result2<ApiError, DataState<Unit>>) -> Unit {
  override fun invoke(bind: Empty, state: Result2<ApiError, DataState<Unit>>) = bindState(bind, state)
}

internal fun EditProfileStateBinder.bindState(bind: Empty, state: Result2<ApiError, DataState<Unit>>) {
  // Any state other than Success or Failure falls to the empty else branch. On Failure, the logged
  // error and the generic edit-profile message go to describeParsingError, which builds the
  // snackbar text.
  when (state) {
    is Result2.Success ->
      createAlertDialog(
        context = rootView.context,
        title = ViewUtils.getStringRes(rootView, R.string.edit_dialog_title),
        message = ViewUtils.getStringRes(rootView, R.string.edit_dialog_message),
        cancellable = false,
        positiveButtonText = ViewUtils.getStringRes(rootView, R.string.ok),
        positiveHandler = DismissDialogHandler(rootView),
      )
    is Result2.Failure ->
      ViewUtils.showSnackbar(
        rootView.findViewById<CoordinatorLayout>(ViewIds.registration_coordinator),
        state.error.logError().describeParsingError(
          rootView.context, ViewUtils.getStringRes(rootView, R.string.error_edit_profile)
        )
      )
    else -> {}
  }
}
