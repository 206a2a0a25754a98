package app.charging

/**
 * Bounding box given by its north-east and south-west corners.
 */
data class PlacesViewport(
    val northEast: LatLng,
    val southWest: LatLng
)
