package app.news

/**
 * A started payment: the payment gateway's page to open.
 */
data class PaymentStart(val url: String)
