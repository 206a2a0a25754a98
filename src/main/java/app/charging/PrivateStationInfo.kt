/*
 * Identifies a private station by id, name and remote ID, with its connectors.
 */
package app.charging

data class PrivateStationInfo(
    val id: StationId,
    val name: String,
    val remoteID: String,
    val connectorsItem: List<PrivateStationConnector>
)
