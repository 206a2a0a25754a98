package app.charging

/**
 * A file attached to an inbox message.
 */
data class Attachment(val id: Int, val url: String, val filename: String)
