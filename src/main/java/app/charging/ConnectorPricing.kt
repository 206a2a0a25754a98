/*
 * Holds one pricing entry as a name paired with a value, both kept as plain strings.
 */
package app.charging

data class ConnectorPricing(
    val name: String,
    val value: String
)
