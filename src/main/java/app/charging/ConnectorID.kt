package app.charging

/**
 * Equality compares only id, so equal strings mean equal connectors.
 */
data class ConnectorID(
    val id: String
)
