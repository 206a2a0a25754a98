/*
 * Names an EVSE, optionally narrowed to one connector; connID is null when none is given.
 */
package app.charging

data class EvseConnectorId(
    val evseID: EvseId,
    val connID: ConnectorId? = null
)
