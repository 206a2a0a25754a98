/*
 * Describes a station's location, contractor, connectors and whether the user may charge there.
 */
package app.charging

data class ValidateStationDetail(
    val id: StationId,
    val name: String,
    val location: GeoLocation,
    val contractor: ProviderType,
    val address: StationAddress,
    val connectors: List<ConnectorDetail>,
    val canUserCharge: Boolean,
)
