// Stand-in for the maps SDK's MarkerOptions: the position and icon of a marker to be added.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }

    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}
