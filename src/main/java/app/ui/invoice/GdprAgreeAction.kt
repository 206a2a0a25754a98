/*
 * Agree-button callback of the privacy dialog: dispatches consent as given, then runs onDismiss to
 * close it.
 */
package app.ui.invoice

import android.content.Context
import app.base.dispatch
import app.action.ConsentAction

internal class GdprAgreeAction(val context: Context, val onDismiss: () -> Unit) : () -> Unit {
  fun onAgree() {
    context.dispatch(ConsentAction.SetConsent(agreed = true))
    onDismiss.invoke()
  }

  override fun invoke() {
    onAgree()
  }
}
