package app.charging

/**
 * A prepaid credit: balance and the credit it started from (total) in cents, valid until the epoch
 * milliseconds given.
 */
data class PrepaidInfo(val balance: Long, val validUntil: Long, val total: Long = 0)
