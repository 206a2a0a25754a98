/*
 * Holds a timestamp and an optional notification delay, both as longs.
 */
package app.charging

data class ChargingInfo(
    val dateTime: Long,
    val notificationDelay: Long?,
)
