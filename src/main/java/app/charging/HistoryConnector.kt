/*
 * Describes a history connector by id, EVSE id, contractor and connector type.
 */
package app.charging

data class HistoryConnector(
    val id: String,
    val evseId: EvseId,
    val contractor: ProviderType,
    val connectorType: ConnectorType,
)
