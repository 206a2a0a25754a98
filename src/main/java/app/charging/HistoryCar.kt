/*
 * Identifies a car in history by id, name and manufacturer.
 */
package app.charging

data class HistoryCar(
    val id: CarId,
    val name: String,
    val manufacturer: Manufacturer,
)
