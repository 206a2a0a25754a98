/*
 * Reacts to the result of a registration request. Success hides the loading indicator and moves on
 * to the after-registration step with the email read from the form. Failure picks a snackbar
 * message by HTTP code, and any other state does nothing. A 409 means the email is already
 * registered, a 400 is read as a validation body listing the rejected fields, and any other
 * failure gets the generic registration message built from the logged error.
 */
package app.registration

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.api.ApiError
import app.charging.RegisteredUser
import app.http.DataState
import app.http.Empty
import app.http.NetworkError
import app.http.Result2
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.base.gson
import sk.zse.drive.R.id as ViewIds
import app.ui2.ViewUtils
import sk.zse.drive.R
import java.net.HttpURLConnection

internal class RegistrationStateBinder(
  val rootView: View,
) : (Empty, Result2<ApiError, DataState<RegisteredUser>>) -> Unit {
  override fun invoke(bind: Empty, state: Result2<ApiError, DataState<RegisteredUser>>) =
    bindState(bind, state)
}

internal fun RegistrationStateBinder.bindState(
  bind: Empty,
  state: Result2<ApiError, DataState<RegisteredUser>>,
) {
  when (state) {
    is Result2.Success -> {
      ViewUtils.hideLoading(rootView)
      // The email is taken from the field's text at the moment the success arrives.
      rootView.startAfterRegistration(
        ViewUtils.readText(rootView.findViewById<AppCompatEditText>(ViewIds.registration_item_email_edittext))
      )
    }
    is Result2.Failure ->
      when {
        // The conflict check comes first, so a 409 never reaches the validation parsing below.
        state.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT) ->
          ViewUtils.showSnackbar(
            rootView.findViewById<CoordinatorLayout>(ViewIds.registration_coordinator),
            ViewUtils.getStringRes(rootView, R.string.registration_duplicates_email)
          )
        state.error.hasHttpCode(HttpURLConnection.HTTP_BAD_REQUEST) -> {
          // The casts to ApiError.Network and NetworkError.BadResponse throw if the error has another
          // shape. runCatching sends that, like a bad body, to the generic message.
          runCatching {
            val errorResponse = gson.fromJson(
              ((state.error as ApiError.Network).error as NetworkError.BadResponse).body, ValidationResponse::class.java
            )
            // The resource prefix is joined directly to the error names with no added separator,
            // so errors A and B give the prefix followed by "A, B".
            ViewUtils.showSnackbar(
              rootView.findViewById<CoordinatorLayout>(ViewIds.registration_coordinator),
              ViewUtils.getStringRes(rootView, R.string.registration_invalid_parameters)
                + errorResponse.errors.joinToString(", ", transform = ErrorTextMapper)
            )
          }.onFailure {
            // Reached when the casts, the parse or the snackbar call throws. The error is then
            // logged and shown like any other failure.
            ViewUtils.showSnackbar(
              rootView.findViewById<CoordinatorLayout>(ViewIds.registration_coordinator),
              state.error.logError().describeParsingError(
                rootView.context, ViewUtils.getStringRes(rootView, R.string.error_registration)
              )
            )
          }
        }
        else ->
          ViewUtils.showSnackbar(
            rootView.findViewById<CoordinatorLayout>(ViewIds.registration_coordinator),
            state.error.logError().describeParsingError(
              rootView.context, ViewUtils.getStringRes(rootView, R.string.error_registration)
            )
          )
      }
    else -> {}
  }
}
