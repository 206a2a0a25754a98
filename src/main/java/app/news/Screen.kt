/*
 * Enumerates the screens that a LastPayment can refer to.
 */
package app.news

enum class Screen {
    HOME, INVOICES_LIST, INVOICE_DETAIL, REMEMBER_CARD, AUTOMATIC_PAYMENT
}
