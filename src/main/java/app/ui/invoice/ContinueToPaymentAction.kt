/*
 * Continue-button callback of the remember-card dialog. It records this invoice as the last
 * payment, then dispatches the payment start with the remember-card choice, and finally closes the
 * dialog.
 */
package app.ui.invoice

import app.charging.saveLastPayment
import android.content.Context
import androidx.compose.runtime.MutableState
import app.base.dispatch
import app.news.Invoice
import app.news.LastPayment
import app.news.Screen
import app.action.InvoiceAction
import app.ui2.storage

internal class ContinueToPaymentAction(
  val context: Context,
  val invoice: Invoice,
  val remember: MutableState<Boolean>,
  val payInvoice: MutableState<Boolean>,
) : () -> Unit {
  fun onAllowAndSave() {
    context.storage().saveLastPayment(LastPayment(Screen.INVOICE_DETAIL, invoice.id))
    context.dispatch(InvoiceAction.StartPayment(invoice.id, remember.value))
    // InvoiceDetailScreen shows the remember-card dialog only while this flag is true, so clearing
    // it closes the dialog.
    payInvoice.value = false
  }

  override fun invoke() {
    onAllowAndSave()
  }
}
