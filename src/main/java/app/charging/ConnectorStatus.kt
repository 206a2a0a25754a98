/*
 * Lists the five states a connector can report, UNKNOWN among them.
 */
package app.charging

enum class ConnectorStatus {
    AVAILABLE,
    BUSY,
    DISCONNECTED,
    PARKING,
    UNKNOWN
}
