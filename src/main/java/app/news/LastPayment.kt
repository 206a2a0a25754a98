/*
 * Pairs a Screen value with an invoice id that may be null.
 */
package app.news

data class LastPayment(
    val screen: Screen,
    val invoiceID: InvoiceId?
)
