package app.news

/**
 * A started payment: the payment gateway's page to open.
 */
data class PaymentStart(val url: String)

/**
 * The name the invoice list reads it under.
 */
typealias PaymentUrl = PaymentStart
