/*
 * Reduces StationAction messages for one station into a new AppState and a loader of follow-up
 * actions. Each request action builds its HTTP call inside singleIo and stores the in-between load
 * state at once under its key: the station id, the evseCon, or the single rateStation entry. The
 * matching Finished action later writes the answer under the same key. Every call carries the
 * bearer from stationBearer.
 */
package app.charging

import app.action.Action
import app.action.AppState
import app.action.StationAction
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.buildJsonBody
import app.http.noIo
import app.http.reloadIfFlag
import app.http.reloadIfNeeded
import app.http.singleIo
import app.http.toLoadState
import app.http.updateIfNeeded
import app.http.withResultFlag
import app.network.execute
import app.network.executeJson
import okhttp3.Response

/**
 * One station: its detail, the check of a connector before charging, the way there and the
 * rating after a charge.
 */
object StationRepository {

    fun reduceState(
        http: (Request) -> Result<NetworkError, Response>,
        state: AppState,
        msg: StationAction
    ): Pair<AppState, Loader<Action>> {
        // The token is read once per message and captured by every loader built below.
        val token = state.stationBearer()
        // Shared by the first load and the update of the detail; only the action that wraps the
        // answer differs.
        fun detail(id: StationId, finish: (Result<ApiError, StationDetail>) -> Action) = singleIo {
            finish(executeJson(Request.GetRequest(apiUrl("v4.3/stations/${id.id}"), authHeaders(token)), http, ::parseStationDetail))
        }
        return when (msg) {
            // Opening the station and pulling it down both load it again: connectors change often.
            is StationAction.GetStationDetail -> {
                // A station seen for the first time starts from Result2.Idle, and the new load
                // state is stored before the request runs.
                val (detail, io) = (state.stationDetails[msg.stationId] ?: Result2.Idle)
                    .updateIfNeeded({ true }, detail(msg.stationId) { StationAction.GetStationDetailFinished(msg.stationId, it) })
                state.copy(stationDetails = state.stationDetails + (msg.stationId to detail)) to io
            }
            is StationAction.GetStationDetailFinished ->
                state.copy(stationDetails = state.stationDetails + (msg.stationId to msg.result.toLoadState())) to noIo()
            // After a failed validation: the detail stays in view while it loads.
            is StationAction.UpdateStationDetail -> {
                val (detail, io) = (state.stationDetails[msg.stationId] ?: Result2.Idle)
                    .reloadIfFlag(detail(msg.stationId) { StationAction.UpdateStationDetailFinished(msg.stationId, it) }, true)
                state.copy(stationDetails = state.stationDetails + (msg.stationId to detail)) to io
            }
            is StationAction.UpdateStationDetailFinished -> {
                // withResultFlag folds the answer into the entry that reloadIfFlag left.
                // GetStationDetailFinished instead replaces its entry outright with toLoadState.
                val detail = (state.stationDetails[msg.stationId] ?: Result2.Idle).withResultFlag(result = msg.result)
                state.copy(stationDetails = state.stationDetails + (msg.stationId to detail)) to noIo()
            }

            // Every check asks again: the connector may have been taken since.
            is StationAction.ValidateStation -> {
                // evseId is always sent; connectorId is added only when the scanned connector has
                // one.
                val body = buildJsonBody {
                    "evseId" putJson msg.evseCon.evseID.id
                    msg.evseCon.connID?.let { "connectorId" putJson it.id }
                }
                val (validation, io) = (state.validateStation[msg.evseCon] ?: Result2.Idle).reloadIfNeeded(loader = singleIo {
                    val request = Request.PostRequest(apiUrl("v4.3/connectors/validate"), authHeaders(token), body)
                    StationAction.ValidateStationFinish(msg.evseCon, executeJson(request, http, ::parseValidation))
                })
                state.copy(validateStation = state.validateStation + (msg.evseCon to validation)) to io
            }
            // The answer also brings the logged-in user as the backend knows it now.
            is StationAction.ValidateStationFinish -> {
                val session = state.session
                // The user comes only from a successful answer; a failure, or an answer without a
                // user, leaves it null.
                val user = (msg.result as? Result.Value)?.value?.second
                // Only the station half of the pair is stored, so validateStation holds
                // ValidateStationDetail results while the user goes to the session.
                val validation = when (val result = msg.result) {
                    is Result.Value -> Result.Value(result.value.first)
                    is Result.Failure -> result
                }
                // Example: a Logged session with Value(detail to user) gets that user and stores
                // detail. A NotLogged session with the same answer keeps its session unchanged and
                // stores only detail.
                state.copy(
                    session = if (session is SessionState.Logged && user != null) session.copy(user = user) else session,
                    validateStation = state.validateStation + (msg.evseCon to validation.toLoadState())
                ) to noIo()
            }

            is StationAction.GetDistance -> {
                // Each point is sent as a "lat,lon" string; an origin at 48.1, 17.1 becomes
                // origin=48.1,17.1.
                val url = apiUrl("v4.3/distance").newBuilder()
                    .addQueryParameter("origin", "${msg.origin.latitude},${msg.origin.longitude}")
                    .addQueryParameter("destination", "${msg.destination.latitude},${msg.destination.longitude}")
                    .build()
                // Only the station id picks the entry, so origin and destination are not part of
                // the key; GetDistanceFinished also stores by station id alone.
                val (distance, io) = (state.distance[msg.stationId] ?: Result2.Idle).updateIfNeeded(loader = singleIo {
                    val result = executeJson(Request.GetRequest(url, authHeaders(token)), http) { parseDistance(msg.origin, msg.destination, it) }
                    StationAction.GetDistanceFinished(msg.origin, msg.destination, msg.stationId, result)
                })
                state.copy(distance = state.distance + (msg.stationId to distance)) to io
            }
            is StationAction.GetDistanceFinished ->
                state.copy(distance = state.distance + (msg.stationId to msg.result.toLoadState())) to noIo()

            is StationAction.SendStationRating -> {
                val body = buildJsonBody {
                    "locality" put msg.locality
                    "functionality" put msg.functionality
                    "clean" put msg.clean
                }
                // One rateStation entry is shared by all stations, so a rating sent for one
                // station replaces the result left by the previous one.
                val (rating, io) = state.rateStation.reloadIfNeeded(loader = singleIo {
                    val request = Request.PostRequest(apiUrl("v4.3/stations/${msg.stationId.id}/rating"), authHeaders(token), body)
                    // execute is called without a parser, unlike the other calls here, so the
                    // answer body is not turned into a data class.
                    StationAction.SendStationRatingFinished(execute(request, http))
                })
                state.copy(rateStation = rating) to io
            }
            is StationAction.SendStationRatingFinished -> state.copy(rateStation = msg.result.toLoadState()) to noIo()

            else -> state to noIo()
        }
    }
}
