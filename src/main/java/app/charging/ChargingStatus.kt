/*
 * Pairs an active charging session with an optional notification delay.
 */
package app.charging

data class ChargingStatus(
    val charging: ChargingState.Charging,
    val notificationDelay: Long?
)
