/*
 * Key made of a location and query text; two keys are equal only when both fields are equal.
 */
package app.charging

data class SpotsKey(
    val location: GeoLocation,
    val query: String
)
