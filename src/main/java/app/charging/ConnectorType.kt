/*
 * Holds one connector's id, name, optional scheme and compatible names.
 */
package app.charging

data class ConnectorType(
    val id: ConnectorId,
    val name: String,
    val scheme: String?,
    val compatible: List<String>
)
