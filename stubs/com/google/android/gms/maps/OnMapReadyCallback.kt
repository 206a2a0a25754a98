// Stand-in for the maps SDK's OnMapReadyCallback: told when the map can be used.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
