// Stand-in for the maps SDK's GoogleMap. Nothing is drawn: it keeps the camera, the markers, the map
// type, the padding and the listeners, works out the visible region from the camera and the size of
// its view (Web Mercator, 256 dp tiles), and calls the listeners the way a map does: every camera
// change calls the move listener and then the idle listener. A run or a test plays the user with
// clickMarker, clickMap and moveMyLocation.
package com.google.android.gms.maps

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class GoogleMap internal constructor(private val view: () -> View?) {

    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng) }
    fun interface OnMyLocationChangeListener { fun onMyLocationChange(location: Location) }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()
    var padding = intArrayOf(0, 0, 0, 0)
        private set
    var minZoom = MIN_ZOOM
        private set

    private val markerList = mutableListOf<Marker>()
    val markers: List<Marker>
        get() = markerList.toList()

    private var idleListener: OnCameraIdleListener? = null
    private var moveListener: OnCameraMoveListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var myLocationListener: OnMyLocationChangeListener? = null

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { idleListener = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { moveListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
    fun setOnMyLocationChangeListener(listener: OnMyLocationChangeListener?) { myLocationListener = listener }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
    }

    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.move(this).let { it.copy(zoom = it.zoom.coerceIn(minZoom, MAX_ZOOM)) }
        moveListener?.onCameraMove()
        idleListener?.onCameraIdle()
    }

    fun animateCamera(update: CameraUpdate) = animateCamera(update, 0, null)

    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        moveCamera(update)
        callback?.onFinish()
    }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options.position ?: LatLng(0.0, 0.0), options.icon) { markerList.remove(it) }
            .also { markerList += it }

    fun clear() = markerList.clear()

    val projection: Projection
        get() = Projection(visibleRegion())

    /** A tap on [marker]: the marker click listener decides; returns what it returned. */
    fun clickMarker(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    /** A tap on the map where no marker is. */
    fun clickMap(point: LatLng) {
        mapClickListener?.onMapClick(point)
    }

    /** A new fix of the device's location, shown only while the my-location layer is on. */
    fun moveMyLocation(location: Location) {
        if (isMyLocationEnabled) myLocationListener?.onMyLocationChange(location)
    }

    /** The size of the map's view in dp: [DEFAULT_WIDTH_DP] x [DEFAULT_HEIGHT_DP] before layout. */
    internal fun sizeDp(): Pair<Double, Double> {
        val v = view()
        val density = v?.resources?.displayMetrics?.density ?: 1f
        return if (v != null && v.width > 0 && v.height > 0) Pair(v.width / density.toDouble(), v.height / density.toDouble())
        else Pair(DEFAULT_WIDTH_DP, DEFAULT_HEIGHT_DP)
    }

    internal fun density(): Float = view()?.resources?.displayMetrics?.density ?: 1f

    private fun visibleRegion(): VisibleRegion {
        val (width, height) = sizeDp()
        val world = worldSize(cameraPosition.zoom)
        val target = cameraPosition.target
        val halfLon = width / 2 * 360 / world
        val y = mercator(target.latitude)
        val halfY = height / 2 * 2 * PI / world
        val north = inverseMercator(y + halfY)
        val south = inverseMercator(y - halfY)
        val west = target.longitude - halfLon
        val east = target.longitude + halfLon
        return VisibleRegion(
            LatLng(south, west), LatLng(south, east), LatLng(north, west), LatLng(north, east),
            LatLngBounds(LatLng(south, west), LatLng(north, east))
        )
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        internal const val MIN_ZOOM = 2f
        internal const val MAX_ZOOM = 21f
        internal const val DEFAULT_WIDTH_DP = 360.0
        internal const val DEFAULT_HEIGHT_DP = 640.0

        /** The width of the whole world in dp at [zoom]. */
        internal fun worldSize(zoom: Float) = 256.0 * 2.0.pow(zoom.toDouble())

        /** Latitude to the Mercator y, in units where the world is 2π wide. */
        internal fun mercator(latitude: Double): Double =
            ln(tan(PI / 4 + Math.toRadians(latitude.coerceIn(-85.0, 85.0)) / 2))

        internal fun inverseMercator(y: Double): Double = Math.toDegrees(2 * atan(exp(y)) - PI / 2)
    }
}
