/*
 * Sealed set of notification kinds: four singletons plus one kind that carries a station id and an
 * EVSE id.
 */
package app.charging

sealed class NotificationType {
    class StationEvseType(
        val stationId: String,
        val evseId: String
    ) : NotificationType()
    object Unrecognized: NotificationType()
    object ProgramExceeded100: NotificationType()
    object ProgramExceeded90: NotificationType()
    object StopCharging: NotificationType()
}
