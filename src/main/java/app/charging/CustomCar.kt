/*
 * Value type describing a car: its numeric specs are nullable, but the connector list and
 * manufacturer must always be given.
 */
package app.charging

data class CustomCar(
        val name: String,
        val capacity: Double?,
        val chargeSpeedAC: Double?,
        val chargeSpeedDC: Double?,
        val range: Double?,
        val consumption: Double?,
        val connectorTypes: List<ConnectorType>,
        val manufacturer: Manufacturer
)
