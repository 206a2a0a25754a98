/*
 * Builds the station-list and search requests and reduces StationListAction messages into AppState
 * changes and loaders. The map's stations are cached per filter and the search results per key,
 * while the nearest home stations and the connector types are single entries. Every load follows
 * one pattern: the load state is stored at once, and a Finished action writes the answer back.
 * Filter editing has two levels. The filter screen edits tempFilter, a copy of the filter in use,
 * and the connector screen edits tempFilterConnectors, a copy of that draft. Each level is copied
 * down on reset and written back up on apply.
 */
package app.charging

import app.action.Action
import app.action.AppState
import app.action.StationListAction
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.data.prefs.CurrentLocation
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.noIo
import app.http.reloadIfFlag
import app.http.singleIo
import app.http.startRefresh
import app.http.toLoadState
import app.http.updateIfNeeded
import app.http.withResult
import app.http.withResultFlag
import app.network.executeJson
import okhttp3.Response

/** How many of the nearest stations the home screen shows. */
private const val NEAREST_STATIONS = 5

/** The bearer of the session, device or user; none before the device is registered. */
internal fun AppState.stationBearer(): BearerToken? = when (val session = session) {
    is SessionState.Logged -> session.token
    is SessionState.NotLogged -> session.token
    // The when has no else branch, so adding a SessionState case makes it fail to compile until
    // that case is given a bearer.
    SessionState.EmptyState -> null
}

/**
 * The stations of an area that pass a filter, nearest first. A car in the filter stands for the
 * connector types it takes.
 */
fun stationsRequest(token: BearerToken?, area: Area, filter: Filter, limit: Int? = null): Request {
    // Each filter list becomes one comma-joined parameter of names or ids, and an empty list still
    // sends the parameter with an empty value. limit is added only when given: home stations pass
    // NEAREST_STATIONS, and GetStations passes none.
    val url = apiUrl("v4.3/stations").newBuilder()
        .addQueryParameter("lat", area.location.latitude.toString())
        .addQueryParameter("lon", area.location.longitude.toString())
        .addQueryParameter("radius", area.radius.toString())
        .addQueryParameter("categories", filter.categories.joinToString(",") { it.name })
        .addQueryParameter("connectorTypes", (filter.connectorTypes + filter.cars.flatMap { it.connectorTypes }).joinToString(",") { it.id.id })
        .addQueryParameter("providers", filter.provider.joinToString(",") { it.name })
        .apply { limit?.let { addQueryParameter("limit", it.toString()) } }
        .build()
    return Request.GetRequest(url, authHeaders(token))
}

fun searchRequest(token: BearerToken?, key: SpotsKey): Request {
    // Sends the typed query with the location it was made at, both taken from the SpotsKey that
    // also keys the cached results.
    val url = apiUrl("v4.3/search").newBuilder()
        .addQueryParameter("query", key.query)
        .addQueryParameter("lat", key.location.latitude.toString())
        .addQueryParameter("lon", key.location.longitude.toString())
        .build()
    return Request.GetRequest(url, authHeaders(token))
}

fun reduceStationState(
    http: (Request) -> Result<NetworkError, Response>,
    state: AppState,
    msg: StationListAction
): Pair<AppState, Loader<Action>> {
    // The token is read once per message and captured by the loaders built below.
    val token = state.stationBearer()
    // Home stations always ask for at most NEAREST_STATIONS. The filter handed to the finish
    // actions is not used when their answers are stored.
    fun homeStations(area: Area, filter: Filter, finish: (Result<ApiError, List<Station>>) -> Action) = singleIo {
        finish(executeJson(stationsRequest(token, area, filter, NEAREST_STATIONS), http, ::parseStations))
    }
    fun connectorTypes(finish: (Result<ApiError, List<ConnectorType>>) -> Action) = singleIo {
        finish(executeJson(Request.GetRequest(apiUrl("v4.3/connectors/types"), authHeaders(token)), http, ::parseConnectorTypes))
    }
    return when (msg) {
        is StationListAction.ChangeCurrentLocation -> state.copy(currentLocation = CurrentLocation(msg.location)) to noIo()
        is StationListAction.ChangeArea -> state.copy(area = msg.area) to noIo()

        // Each new area loads the filter's stations again, unless a load is running.
        is StationListAction.GetStations -> {
            // The list is kept under the filter it was asked for. The parsed list is turned into a
            // Set, so equal stations in the answer count once.
            val (stations, io) = (state.stations[msg.filter] ?: Result2.Idle).updateIfNeeded({ true }, singleIo {
                StationListAction.GetStationsFinished(msg.filter, executeJson(stationsRequest(token, msg.area, msg.filter), http) { parseStations(it).toSet() })
            })
            state.copy(stations = state.stations + (msg.filter to stations)) to io
        }
        is StationListAction.GetStationsFinished ->
            state.copy(stations = state.stations + (msg.filter to msg.result.toLoadState())) to noIo()

        is StationListAction.GetHomeStations -> {
            // homeStations is one entry, not a map, so it holds the nearest list for only one
            // filter and area at a time.
            val (home, io) = state.homeStations.updateIfNeeded(loader = homeStations(msg.area, msg.filter) { StationListAction.GetHomeStationsFinished(msg.filter, it) })
            state.copy(homeStations = home) to io
        }
        is StationListAction.GetHomeStationsFinished -> state.copy(homeStations = msg.result.toLoadState()) to noIo()
        // Another filter or place: loaded again while the old list stays in view.
        is StationListAction.UpdateHomeStations -> {
            // The home list has three loads that differ only in their helpers. A plain load uses
            // updateIfNeeded, an update uses reloadIfFlag with withResultFlag, and pull to refresh
            // uses startRefresh with withResult. Each load has its own Finished action, so its
            // answer goes through the matching merge.
            val (home, io) = state.homeStations.reloadIfFlag(homeStations(msg.area, msg.filter) { StationListAction.UpdateHomeStationsFinished(msg.filter, it) }, true)
            state.copy(homeStations = home) to io
        }
        is StationListAction.UpdateHomeStationsFinished -> state.copy(homeStations = state.homeStations.withResultFlag(result = msg.result)) to noIo()
        // Pull to refresh.
        is StationListAction.RefreshHomeStations -> {
            val (home, io) = state.homeStations.startRefresh(homeStations(msg.area, msg.filter) { StationListAction.RefreshHomeStationsFinished(msg.filter, it) })
            state.copy(homeStations = home) to io
        }
        is StationListAction.RefreshHomeStationsFinished -> state.copy(homeStations = state.homeStations.withResult(result = msg.result)) to noIo()

        is StationListAction.SearchStations -> {
            // Each SpotsKey keeps its own result, so going back to an earlier query and place
            // finds its entry in searchStations.
            val (found, io) = (state.searchStations[msg.key] ?: Result2.Idle).updateIfNeeded(loader = singleIo {
                StationListAction.SearchStationsFinished(msg.key, executeJson(searchRequest(token, msg.key), http, ::parseSearch))
            })
            state.copy(searchStations = state.searchStations + (msg.key to found)) to io
        }
        is StationListAction.SearchStationsFinished ->
            state.copy(searchStations = state.searchStations + (msg.key to msg.result.toLoadState())) to noIo()

        // The filter screen edits a copy of the filter in use (ResetFilter) and applies it with
        // ApplyFilter, which also drops the stations loaded for other filters.
        is StationListAction.ResetFilter -> state.copy(tempFilter = state.filter) to noIo()
        is StationListAction.UpdateTempFilter -> state.copy(tempFilter = msg.filter) to noIo()
        is StationListAction.ApplyFilter -> state.copy(filter = state.tempFilter, stations = emptyMap()) to noIo()
        // The connector screen edits a copy of that copy (ResetConnectorFilter) and hands its connector types
        // back with ApplyConnectorFilter.
        is StationListAction.ResetConnectorFilter -> state.copy(tempFilterConnectors = state.tempFilter) to noIo()
        is StationListAction.UpdateConnectorTempFilter -> state.copy(tempFilterConnectors = msg.filter) to noIo()
        is StationListAction.AddConnectorToFilter -> state.copy(
            tempFilterConnectors = state.tempFilterConnectors.copy(connectorTypes = state.tempFilterConnectors.connectorTypes + msg.connectorType)
        ) to noIo()
        is StationListAction.RemoveConnectorFromFilter -> state.copy(
            tempFilterConnectors = state.tempFilterConnectors.copy(connectorTypes = state.tempFilterConnectors.connectorTypes - msg.connectorType)
        ) to noIo()
        is StationListAction.ApplyConnectorFilter -> state.copy(
            tempFilter = state.tempFilter.copy(connectorTypes = state.tempFilterConnectors.connectorTypes)
        ) to noIo()

        // Screens send GetConnectorTypes when they open and to try again after a failure.
        is StationListAction.GetConnectorTypes -> {
            // connectorTypes is one entry shared by every screen, loaded through updateIfNeeded
            // here.
            val (types, io) = state.connectorTypes.updateIfNeeded(loader = connectorTypes { StationListAction.GetConnectorTypesFinished(it) })
            state.copy(connectorTypes = types) to io
        }
        is StationListAction.GetConnectorTypesFinished -> state.copy(connectorTypes = msg.result.toLoadState()) to noIo()
        // Pull to refresh.
        is StationListAction.RefreshConnectorTypes -> {
            // The refresh answer is merged into the current entry with withResult, while
            // GetConnectorTypesFinished replaces the entry outright with toLoadState.
            val (types, io) = state.connectorTypes.startRefresh(connectorTypes { StationListAction.RefreshConnectorTypesFinished(it) })
            state.copy(connectorTypes = types) to io
        }
        is StationListAction.RefreshConnectorTypesFinished -> state.copy(connectorTypes = state.connectorTypes.withResult(result = msg.result)) to noIo()

        else -> state to noIo()
    }
}
