/*
 * Holds one invoice and derives its paid or unpaid status from its state.
 */
package app.news

import java.math.BigDecimal
import java.util.Date

data class Invoice(
    val id: InvoiceId,
    val createdAt: Date?,
    val invoiceNumber: String,
    val price: BigDecimal,
    val invoiceState: InvoiceState
) {
    /**
     * PROCESSING counts as unpaid, so such an invoice never reports as paid.
     */
    val isUnpaid: Boolean
        get() = invoiceState == InvoiceState.NOTPAID || invoiceState == InvoiceState.PROCESSING

    val isPaid: Boolean
        get() = invoiceState == InvoiceState.PAID
}
