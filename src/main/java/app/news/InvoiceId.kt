package app.news

/**
 * Typed wrapper of an invoice's id.
 */
data class InvoiceId(val id: String)
