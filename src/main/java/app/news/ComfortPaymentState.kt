package app.news

/**
 * A started card registration for automatic payments: the gateway's page to open.
 */
data class ComfortPaymentState(val url: String)
