// Stand-in for the maps SDK's BitmapDescriptor and BitmapDescriptorFactory: a marker icon, kept as
// the bitmap it was made from (null for the default pin).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptor(bitmap)

    fun defaultMarker(): BitmapDescriptor = BitmapDescriptor(null)
}
