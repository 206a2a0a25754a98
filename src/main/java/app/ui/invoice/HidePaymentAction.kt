/*
 * Dismiss callback that closes the privacy dialog by clearing its visibility flag.
 */
package app.ui.invoice

import androidx.compose.runtime.MutableState

internal class HidePaymentAction(val allowOrSaveInvoice: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    allowOrSaveInvoice.value = false
  }
}
