/*
 * Describes a station in history with its identity, address, location, contractor and connectors;
 * evseID may be null.
 */
package app.charging

data class HistoryStation(
    val id: StationId,
    val name: String,
    val evseID: EvseId?,
    val address: StationAddress,
    val location: GeoLocation,
    val contractor: String,
    val connectors: List<HistoryConnector>
)
