/*
 * Defines the charging actions as one sealed hierarchy. Most request events pair with a matching
 * Finished event that carries a Result holding either an ApiError or the payload. Reset objects
 * carry no data. The two Select events carry a nullable choice and have no Finished pair.
 */
package app.action

import app.charging.Car
import app.charging.CarId
import app.charging.ChargingInfo
import app.charging.ChargingStatus
import app.charging.ConnectorDetail
import app.charging.ConnectorId
import app.charging.EvseId
import app.charging.History
import app.charging.HistoryItem
import app.charging.HistoryKey
import app.charging.Outcome
import app.charging.PrivateStation
import app.charging.User
import app.api.ApiError
import app.http.Result

/**
 * Being sealed, a `when` over ChargingEvent can list every subtype without an else branch.
 */
sealed class ChargingEvent : Action() {
    data class StartCharging(
        val evseId: EvseId,
        val connectorId: ConnectorId,
        val carId: CarId?
    ) : ChargingEvent()

    data class StartChargingFinished(
        val result: Result<ApiError, ChargingInfo>
    ) : ChargingEvent()

    object ResetStartCharging : ChargingEvent()

    /**
     * Unlike StartCharging, connectorId is nullable here, so a stop can be requested without
     * naming a connector.
     */
    data class StopCharging(
        val evseId: EvseId,
        val connectorId: ConnectorId?,
        val carId: CarId?
    ) : ChargingEvent()

    data class StopChargingFinished(
        val result: Result<ApiError, HistoryItem>
    ) : ChargingEvent()

    object ResetStopCharging : ChargingEvent()

    data class GetChargingHistory(
        val date: HistoryKey
    ) : ChargingEvent()

    /**
     * Repeats the requested HistoryKey next to the result, so each history result can be matched
     * to its key without other state.
     */
    data class GetChargingHistoryFinished(
        val date: HistoryKey,
        val result: Result<ApiError, History>
    ) : ChargingEvent()

    data class RefreshChargingHistory(
        val date: HistoryKey
    ) : ChargingEvent()

    data class RefreshChargingHistoryFinished(
        val date: HistoryKey,
        val result: Result<ApiError, History>
    ) : ChargingEvent()

    /**
     * email defaults to null, so callers may leave it out.
     */
    data class InitPayment(val evseId: EvseId,
                                val connectorId: ConnectorId,
                                val email: String? = null) : ChargingEvent()

    data class InitPaymentFinished(val result: Result<ApiError, Outcome>) : ChargingEvent()

    object ResetInitPayment : ChargingEvent()

    object RefreshChargingHistoryRequest : ChargingEvent()

    /**
     * A null car is an allowed value, as it is for the connector in SelectConnectorCharging.
     */
    data class SelectCarCharging(val car: Car?) : ChargingEvent()

    data class SelectConnectorCharging(val connector: ConnectorDetail?) : ChargingEvent()

    object GetPrivateStationRequest : ChargingEvent()

    object GetChargingHistoryRequest : ChargingEvent()

    data class GetChargingStatusFinished(val result: Result<ApiError, ChargingStatus>) : ChargingEvent()

    object GetChargingStatus : ChargingEvent()

    object GetChargingStatusRequest : ChargingEvent()

    data class GetPrivateStationFinished(val result: Result<ApiError, PrivateStation>) : ChargingEvent()

    data class ChangeLowTariff(val isLowTariff: Boolean) : ChargingEvent()

    data class ChangeLowTariffFinished(val result: Result<ApiError, User>) : ChargingEvent()

    object ResetLowTariff : ChargingEvent()
}
