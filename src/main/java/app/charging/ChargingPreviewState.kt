/*
 * Pairs an optional selected car and connector, both null by default.
 */
package app.charging

data class ChargingPreviewState(
    val selectedCar: Car? = null,
    val selectedConnector: ConnectorDetail? = null,
)
