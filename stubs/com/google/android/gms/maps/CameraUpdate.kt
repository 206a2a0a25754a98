// Stand-in for the maps SDK's CameraUpdate and CameraUpdateFactory: a camera move, worked out
// against the map it is applied to.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

class CameraUpdate internal constructor(internal val move: (GoogleMap) -> CameraPosition)

object CameraUpdateFactory {

    fun newLatLng(target: LatLng) = CameraUpdate { map -> map.cameraPosition.copy(target = target) }

    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { CameraPosition(target, zoom) }

    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    /** Centres [bounds] and zooms so that it fits in the map's view less [padding] px on each side. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val (width, height) = map.sizeDp()
        val pad = padding / map.density()
        val lonSpan = bounds.northeast.longitude - bounds.southwest.longitude
        val ySpan = GoogleMap.mercator(bounds.northeast.latitude) - GoogleMap.mercator(bounds.southwest.latitude)
        val zoomX = if (lonSpan > 0) log2(max(1.0, width - 2 * pad) * 360 / (256 * lonSpan)) else GoogleMap.MAX_ZOOM.toDouble()
        val zoomY = if (ySpan > 0) log2(max(1.0, height - 2 * pad) * 2 * PI / (256 * ySpan)) else GoogleMap.MAX_ZOOM.toDouble()
        CameraPosition(bounds.center, min(zoomX, zoomY).toFloat())
    }
}
