/*
 * Describes one connector: its id, status, EVSE, subscription flag, pricing entries and type.
 */
package app.charging

data class ConnectorDetail(
    val id: ConnectorId,
    val state: ConnectorStatus,
    val evseId: EvseId,
    val isSubscribed: Boolean,
    val pricing: List<ConnectorPricing>,
    val type: ConnectorType
)
