/*
 * Defines the messages the app dispatches about a charging station: requests for details,
 * connector validation, distance and rating. Most requests have a matching Finished action that
 * carries a Result of either an ApiError or the payload. Finished actions echo the station or
 * connector id, so whatever handles them can tell which request a result belongs to.
 */
package app.action

import app.charging.Distance
import app.charging.EvseConnectorId
import app.charging.GeoLocation
import app.charging.StationDetail
import app.charging.StationId
import app.charging.ValidateStationDetail as StationValidation
import app.charging.User
import app.api.ApiError
import app.http.Result

sealed class StationAction : Action() {

    data class GetStationDetail(val stationId: StationId) : StationAction()

    data class UpdateStationDetail(val stationId: StationId) : StationAction()

    data class UpdateStationDetailFinished(
        val stationId: StationId,
        val result: Result<ApiError, StationDetail>,
    ) : StationAction()

    data class GetStationDetailFinished(
        val stationId: StationId,
        val result: Result<ApiError, StationDetail>,
    ) : StationAction()

    /**
     * Validation is keyed by connector rather than station, and its Finished and Reset actions
     * carry the same connector id.
     */
    data class ValidateStation(val evseCon: EvseConnectorId) : StationAction()

    data class ValidateStationFinish(
        val evseCon: EvseConnectorId,
        val result: Result<ApiError, Pair<StationValidation, User?>>,
    ) : StationAction()

    data class ValidateStationReset(val evseCon: EvseConnectorId) : StationAction()

    data class GetDistance(
        val stationId: StationId,
        val origin: GeoLocation,
        val destination: GeoLocation,
        val apiKey: String,
    ) : StationAction()

    /**
     * Origin, destination and station id are all carried back, so two distance requests for the
     * same station with different endpoints stay distinct.
     */
    data class GetDistanceFinished(
        val origin: GeoLocation,
        val destination: GeoLocation,
        val stationId: StationId,
        val result: Result<ApiError, Distance>,
    ) : StationAction()

    /**
     * The three scores are plain Ints, and nothing here limits their range.
     */
    data class SendStationRating(
        val stationId: StationId,
        val locality: Int,
        val functionality: Int,
        val clean: Int,
    ) : StationAction()

    data class SendStationRatingFinished(val result: Result<ApiError, Unit>): StationAction()

    /**
     * A single shared instance, so every Dismiss equals every other.
     */
    object Dismiss : StationAction()

    // The names some screens send these actions under.
    companion object {
        // These return the ordinary data classes, so LoadDistance(a, b, c, k) equals
        // GetDistance(a, b, c, k).
        fun LoadDistance(stationId: StationId, origin: GeoLocation, destination: GeoLocation, apiKey: String) =
            GetDistance(stationId, origin, destination, apiKey)

        fun Rate(stationId: StationId, locality: Int, functionality: Int, clean: Int) =
            SendStationRating(stationId, locality, functionality, clean)
    }
}
