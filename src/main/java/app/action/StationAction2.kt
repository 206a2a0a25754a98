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

/**
 * Actions for stations, filters and connector types. Because the class is sealed, a `when` over it
 * can cover every case without an else branch.
 */
sealed class StationAction2 : Action() {

    // The name the map sends GetStations under.
    companion object {
        fun ChangeFilterArea(area: Area, filter: Filter) = GetStations(area, filter)
    }

    data class ChangeCurrentLocation(val location : GeoLocation): StationAction2()

    data class GetStations(val area: Area, val filter: Filter): StationAction2()
    /**
     * Carries the filter the request used, and that filter takes part in equals and hashCode.
     * Stations come as a Set, so equal stations collapse into one, unlike the List in the home
     * variants.
     */
    data class GetStationsFinished(val filter: Filter, val result: Result<ApiError, Set<Station>>): StationAction2()

    data class GetHomeStations(val area: Area, val filter: Filter): StationAction2()
    /**
     * filter is private, so handlers cannot read it, yet it still counts in equals, hashCode and
     * toString.
     */
    data class GetHomeStationsFinished(private val filter: Filter, val result: Result<ApiError, List<Station>>): StationAction2()

    data class UpdateHomeStations(val area: Area, val filter: Filter): StationAction2()
    data class UpdateHomeStationsFinished(private val filter: Filter, val result: Result<ApiError, List<Station>>): StationAction2()

    data class RefreshHomeStations(val area: Area, val filter: Filter): StationAction2()
    data class RefreshHomeStationsFinished(private val filter: Filter, val result: Result<ApiError, List<Station>>): StationAction2()

    data class ChangeArea(val area: Area): StationAction2()

    data class SearchStations(val key: SpotsKey): StationAction2()
    data class SearchStationsFinished(val key: SpotsKey, val result: Result<ApiError, SearchResult>): StationAction2()

    /**
     * The constructor is protected, so code outside this class cannot call it directly.
     */
    data class RefreshSearchStations protected constructor(val key: SpotsKey) : StationAction2()
    data class RefreshSearchStationsFinished(val key: SpotsKey, val result: Result<ApiError, SearchResult>): StationAction2()

    /**
     * Protected constructor, as with RefreshSearchStations.
     */
    data class UpdateFilter protected constructor(val filter: Filter) : StationAction2()
    data class UpdateTempFilter(val filter: Filter): StationAction2()
    data class UpdateConnectorTempFilter(val filter: Filter): StationAction2()

    data class AddConnectorToFilter(val connectorType : ConnectorType) : StationAction2()
    data class RemoveConnectorFromFilter(val connectorType: ConnectorType) : StationAction2()

    /**
     * Object actions carry no data. Each one is a single shared instance.
     */
    object ResetFilter : StationAction2()

    object ClearStations : StationAction2()

    object ClearSearchResults : StationAction2()

    object RetryLoad : StationAction2()

    object DismissError : StationAction2()

    data class GetConnectorTypesFinished(val result: Result<ApiError, List<ConnectorType>>): StationAction2()

    object LoadConnectorTypes : StationAction2()

    data class RefreshConnectorTypesFinished(val result: Result<ApiError, List<ConnectorType>>): StationAction2()

    // A guest device got its token (sent by the account reducer after Start).
    object DeviceRegistered : StationAction2()
}
