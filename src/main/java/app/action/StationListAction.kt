/*
 * Actions of the station map and lists. Each load (stations in an area, home stations, searches,
 * connector types) has a Finished action that carries the answer as Result<ApiError, T>, which
 * holds either the error or the data. The filter actions carry a Filter or a single ConnectorType,
 * and the objects among them carry no data.
 */
package app.action

import app.charging.Area
import app.charging.ConnectorType
import app.charging.Filter
import app.charging.GeoLocation
import app.charging.Search as SearchResult
import app.charging.SpotsKey
import app.charging.Station
import app.api.ApiError
import app.http.Result

sealed class StationListAction : Action() {

    data class ChangeCurrentLocation(val location : GeoLocation): StationListAction()

    data class GetStations(val area: Area, val filter: Filter): StationListAction()
    /**
     * The stations come as a Set, so a station appears at most once by equality, while the home
     * loads answer with Lists.
     */
    data class GetStationsFinished(val filter: Filter, val result: Result<ApiError, Set<Station>>): StationListAction()

    data class GetHomeStations(val area: Area, val filter: Filter): StationListAction()
    /**
     * filter is private, so code outside cannot read it; as a primary-constructor property it
     * still counts in the generated equals, hashCode and toString.
     */
    data class GetHomeStationsFinished(private val filter: Filter, val result: Result<ApiError, List<Station>>): StationListAction()

    data class UpdateHomeStations(val area: Area, val filter: Filter): StationListAction()
    data class UpdateHomeStationsFinished(private val filter: Filter, val result: Result<ApiError, List<Station>>): StationListAction()

    data class RefreshHomeStations(val area: Area, val filter: Filter): StationListAction()
    data class RefreshHomeStationsFinished(private val filter: Filter, val result: Result<ApiError, List<Station>>): StationListAction()

    data class ChangeArea(val area: Area): StationListAction()

    data class SearchStations(val key: SpotsKey): StationListAction()
    /**
     * The key comes back beside the result, so a handler can compare it with the search it
     * expects.
     */
    data class SearchStationsFinished(val key: SpotsKey, val result: Result<ApiError, SearchResult>): StationListAction()

    data class RefreshSearchStations protected constructor(val key: SpotsKey) : StationListAction()
    data class RefreshSearchStationsFinished(val key: SpotsKey, val result: Result<ApiError, SearchResult>): StationListAction()

    data class UpdateFilter protected constructor(val filter: Filter) : StationListAction()
    data class UpdateTempFilter(val filter: Filter): StationListAction()
    data class UpdateConnectorTempFilter(val filter: Filter): StationListAction()

    /**
     * Adding and removing change the filter by one connector type at a time.
     */
    data class AddConnectorToFilter(val connectorType : ConnectorType) : StationListAction()
    data class RemoveConnectorFromFilter(val connectorType: ConnectorType) : StationListAction()

    object ResetFilter : StationListAction()

    object ApplyFilter : StationListAction()

    object ApplyConnectorFilter : StationListAction()

    object ResetConnectorFilter : StationListAction()

    object GetConnectorTypes : StationListAction()

    data class GetConnectorTypesFinished(val result: Result<ApiError, List<ConnectorType>>): StationListAction()

    object RefreshConnectorTypes : StationListAction()

    data class RefreshConnectorTypesFinished(val result: Result<ApiError, List<ConnectorType>>): StationListAction()

    // A guest device got its token (sent by the account reducer after Start).
    object DeviceRegistered : StationListAction()
}
