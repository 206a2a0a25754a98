// Stand-in for the maps SDK's UiSettings: the on-map controls, kept as flags.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = false
    var isZoomControlsEnabled = false
}
