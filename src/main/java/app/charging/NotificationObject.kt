/*
 * Maps a NotificationType to an Int code: fixed numbers for the singleton kinds, and a hash of
 * both ids for a station/EVSE pair.
 */
package app.charging

data class NotificationObject(
    val type: NotificationType,
) {

    /**
     * The when is exhaustive over the sealed class; stationId A and evseId 1 give
     * "A_1".hashCode(), which is 65459.
     */
    fun getTypeCode(): Int = when (val type: NotificationType = type) {
      is NotificationType.ProgramExceeded100 ->
        4
      is NotificationType.ProgramExceeded90 ->
        3
      is NotificationType.StationEvseType ->
        "${type.stationId}_${type.evseId}".hashCode()
      is NotificationType.Unrecognized ->
        1
      is NotificationType.StopCharging ->
        0
    }
}
