/*
 * Describes a place by id, optional name, coordinates, type strings and optional photo.
 */
package app.charging

data class StationPlace(
    val id: String,
    val name: String?,
    val latitude: Double,
    val longitude: Double,
    val types: List<String>,
    val photo: String?
)
