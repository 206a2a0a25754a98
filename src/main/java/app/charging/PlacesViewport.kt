/*
 * Rectangular map area given by its north-east and south-west LatLng corners.
 */
package app.charging

import com.google.android.gms.maps.model.LatLng

data class PlacesViewport(
    val northEast: LatLng,
    val southWest: LatLng
)
