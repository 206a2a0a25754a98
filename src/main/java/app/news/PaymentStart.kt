package app.news

/**
 * A started payment: the payment gateway's page to open.
 */
data class PaymentStart(val url: String)

/**
 * The started payment as the invoice list reads it: the url of the gateway.
 */
typealias PaymentUrl = PaymentStart
