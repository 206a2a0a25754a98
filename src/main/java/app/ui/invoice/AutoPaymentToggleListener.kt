/*
 * Switch callback that stores the new position and dispatches an enable or disable of automatic
 * payments, but only when automatic payment is available.
 */
package app.ui.invoice

import android.content.Context
import androidx.compose.runtime.MutableState
import app.base.dispatch
import app.action.InvoiceAction

internal class AutoPaymentToggleListener(val automaticPaymentAvailable: Boolean, val automaticPaymentEnabled: MutableState<Boolean>, val context: Context) : (Boolean) -> Unit {
  override fun invoke(newValue: Boolean) {
    // When it is unavailable the tap is ignored, so the switch stays put.
    if (automaticPaymentAvailable) {
      automaticPaymentEnabled.value = newValue
      context.dispatch(InvoiceAction.EnableAutomaticPayments(automaticPaymentEnabled.value))
    }
  }
}
