/*
 * Wraps a connector's string identifier in its own type, compared by value.
 */
package app.charging

data class ConnectorId(
    val id: String
)
