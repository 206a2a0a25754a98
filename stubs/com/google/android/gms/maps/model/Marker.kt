// Stand-in for the maps SDK's Marker: a pin on the map with a position and an icon. Markers are
// made by GoogleMap.addMarker and gone after remove().
package com.google.android.gms.maps.model

class Marker internal constructor(
    val position: LatLng,
    private var iconValue: BitmapDescriptor?,
    private val onRemove: (Marker) -> Unit
) {
    var tag: Any? = null

    val icon: BitmapDescriptor?
        get() = iconValue

    fun setIcon(icon: BitmapDescriptor?) {
        iconValue = icon
    }

    fun remove() = onRemove(this)
}
