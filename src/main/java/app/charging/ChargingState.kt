/*
 * Models charging as a sealed choice: idle, or an active session carrying station, optional
 * connector and car, start time, EVSE and privacy flag.
 */
package app.charging

import app.charging.ValidateStationDetail

sealed class ChargingState {

    object Idle : ChargingState()

    data class Charging(
        val station: ValidateStationDetail,
        val connector: ConnectorDetail?,
        val car: HistoryCar?,
        val startOfCharging: Long,
        val evseId: EvseId,
        val chargedWattHours: Long?,
        val isPrivate: Boolean
    ) : ChargingState()
}
