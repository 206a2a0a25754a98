/*
 * Payment states of an invoice, each tied to a string resource for its label.
 */
package app.news

import androidx.annotation.StringRes
import sk.zse.drive.R

enum class InvoiceState(@param:StringRes val translate: Int) {
    PAID(R.string.invoice_state_paid),
    NOTPAID(R.string.invoice_state_not_paid),
    PROCESSING(R.string.invoice_state_processing)
}
