/*
 * Enumerates three connector states: disconnected, available and busy.
 */
package app.charging

enum class ConnectorState {
    DISCONNECTED,
    AVAILABLE,
    BUSY,
}
