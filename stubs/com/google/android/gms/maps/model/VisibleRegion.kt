// Stand-in for the maps SDK's VisibleRegion: the four corners of what the map shows and the box
// around them.
package com.google.android.gms.maps.model

data class VisibleRegion(
    val nearLeft: LatLng,
    val nearRight: LatLng,
    val farLeft: LatLng,
    val farRight: LatLng,
    val latLngBounds: LatLngBounds
)
