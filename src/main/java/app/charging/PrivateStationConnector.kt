/*
 * Links a connector id and an EVSE id to the connector's current state.
 */
package app.charging

data class PrivateStationConnector(
    val id: ConnectorId,
    val evseId: EvseId,
    val state: ConnectorState,
)
