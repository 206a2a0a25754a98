/*
 * Pay-button callback that picks one of three paths. With no automatic payment set up, it opens
 * the privacy dialog. If storage says to ask about remembering the card, it opens the
 * remember-card dialog. Otherwise it records this invoice as the last payment and starts the
 * payment directly.
 */
package app.ui.invoice

import app.charging.saveLastPayment
import app.charging.shouldAskToRememberCard
import android.content.Context
import androidx.compose.runtime.MutableState
import app.base.dispatch
import app.news.Invoice
import app.news.LastPayment
import app.news.Screen
import app.action.InvoiceAction
import app.ui2.storage

internal class PayInvoiceAction(
  val automaticPaymentExist: Boolean,
  val allowOrSaveInvoice: MutableState<Boolean>,
  val context: Context,
  val payInvoice: MutableState<Boolean>,
  val invoice: Invoice,
  val automaticPayment: Boolean,
  val automaticPaymentEnabled: MutableState<Boolean>,
) : () -> Unit {
  fun onPayClicked() {
    if (automaticPaymentExist.not()) {
      allowOrSaveInvoice.value = true
    } else if (context.storage().shouldAskToRememberCard()) {
      payInvoice.value = true
    } else {
      context.storage().saveLastPayment(LastPayment(Screen.INVOICE_DETAIL, invoice.id))
      // The card is remembered only when automatic payment is off and the switch is on. For
      // example, automaticPayment false with the switch on gives true.
      val rememberCard = automaticPayment.not() && automaticPaymentEnabled.value
      context.dispatch(InvoiceAction.StartPayment(invoice.id, rememberCard))
    }
  }

  override fun invoke() {
    onPayClicked()
  }
}
