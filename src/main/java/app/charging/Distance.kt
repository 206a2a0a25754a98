/*
 * Distance and duration text between two locations, which stay private yet count in equality.
 */
package app.charging

data class Distance(
    private val origin: GeoLocation,
    private val destination: GeoLocation,
    val distance: String,
    val duration: String
)
