package app.charging

/**
 * Circular region given by a center location and an integer radius.
 */
data class Area(val location: GeoLocation, val radius: Int)
