/*
 * Immutable description of a car model: nullable battery, consumption, charging and range figures,
 * plus its connector types and manufacturer.
 */
package app.charging

data class Car(
        val id: CarId,
        val name: String,
        val photo: String?,
        val capacity: Double?,
        val consumption: Double?,
        val chargeSpeedAC: Double?,
        val chargeSpeedDC: Double?,
        val range: Double?,
        val connectorTypes: List<ConnectorType>,
        val manufacturer: Manufacturer
) {
    /**
     * Recomputed on each access by joining the manufacturer's name and the car name with a single
     * space.
     */
    val displayName: String
        get() = listOf(manufacturer.name, name)
                .joinToString(separator = " ")
}
