package app.charging

/**
 * A prepaid credit: balance in cents, valid until the epoch milliseconds given.
 */
data class PrepaidInfo(val balance: Long, val validUntil: Long)
