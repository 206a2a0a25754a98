package app.charging

import android.location.Location

/**
 * A point on the map in degrees.
 */
data class GeoLocation(val latitude: Double, val longitude: Double) {
    val lat get() = latitude
    val lon get() = longitude

    /** The distance to another point, in metres. */
    fun distanceTo(other: GeoLocation): Float {
        val result = FloatArray(1)
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, result)
        return result[0]
    }
}
