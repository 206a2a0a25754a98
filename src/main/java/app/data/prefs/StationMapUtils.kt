/*
 * Wires a station map screen: a Google map with clustered station pins, a filter badge, a search
 * card and a detail panel for one selected station. bindStationMap creates local subjects and
 * hands them to initMap once the map is ready. initMap pushes a MapUtils bundle into mapUtils and
 * each camera move into mapMove, and marker and map clicks push into selectedStations. Bindings in
 * bindStationMap combine these subjects with the shared state to request stations, refill the
 * cluster manager with stations inside the visible region, and drive the panel through
 * bindFilterPanel and bindStationDetails. pinIcon and refreshMarker reuse one inflated pin view to
 * render icons, and other code can move the camera by pushing a viewport into boundsSubject.
 */
package app.data.prefs

import app.action.StationAction
import app.action.StationListAction
import android.annotation.SuppressLint
import android.location.Location
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.base.dispatch
import app.base.state
import app.charging.Area
import app.charging.Distance
import app.charging.GeoLocation
import app.charging.Station
import app.charging.PlacesViewport as Viewport
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.ui.IconGenerator
import app.http.DataState
import app.http.Async
import app.http.Result2
import app.http.latestToPair
import app.http.latestToTriple
import common.observe
import common.resolve
import common.toMessage
import app.http.whenAttached
import app.api.ApiError
import filters.openFilter
import sk.zse.drive.R.id as ViewIds
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import sk.zse.drive.R
import ui.station.openStation
import app.ui2.activity
import app.ui2.dp
import util.drawable
import app.ui2.hide
import util.isLocationEnabled
import util.navigate
import app.ui2.show
import ui2.showIf
import app.ui2.snackbar
import util.startSpinning
import app.ui2.string
import java.util.concurrent.TimeUnit

/**
 * Other code pushes a viewport here to make the map fit it; since this is a PublishSubject, a
 * viewport pushed before the binding below subscribes is dropped, not replayed.
 */
val boundsSubject: PublishSubject<Viewport> = PublishSubject.create()

/** Distance in meters from the given point to the far-left corner of the visible map region. */
private fun computeDistanceMeters(map: GoogleMap, latitude: Double, longitude: Double): Int {
    val startPoint = Location("")
    startPoint.latitude = latitude
    startPoint.longitude = longitude

    val endPoint = Location("")
    endPoint.latitude = map.projection.visibleRegion.farLeft.latitude
    endPoint.longitude = map.projection.visibleRegion.farLeft.longitude
    // distanceTo gives meters as a Float and Math.round turns it into an Int, so a corner 2499.6 m
    // away yields 2500; called with the camera target, this is the distance from the center to a
    // corner of the visible map.
    return Math.round(startPoint.distanceTo(endPoint))
}

/**
 * The missing-permission warning is suppressed because isMyLocationEnabled is only set in the
 * binding that checks permissionGranted.
 */
@SuppressLint("MissingPermission")
fun bindStationMap(
    v: View,
    locationPermissionGranted: Observable<Boolean>,
    resumed: Observable<Unit>
) {
    val mapCoordinator = v.findViewById<CoordinatorLayout>(ViewIds.map_coordinator)

    mapCoordinator.whenAttached {
        // A BehaviorSubject with no initial value, so it emits nothing until initMap calls onNext,
        // and later subscribers still receive that bundle.
        val mapUtils = BehaviorSubject.create<MapUtils>()
        // The pin view is inflated once without a parent and set as the icon generator's content;
        // pinImage inside it is overwritten for each icon that pinIcon renders.
        val pinView = View.inflate(v.context, R.layout.pin, null)
        val pinImage = pinView.findViewById<ImageView>(ViewIds.pin_image)
        // first: currently selected station, second: previously selected station
        val selectedStations = BehaviorSubject.createDefault<Pair<Station?, Station?>>(Pair(null, null))
        // Emits the map itself on each camera move, so consumers read the projection that is
        // current when the value arrives.
        val mapMove = BehaviorSubject.create<GoogleMap>()
        val pinIconGenerator = IconGenerator(v.context)
        pinIconGenerator.setContentView(pinView)
        pinIconGenerator.setBackground(null)
        // Shown only when location services are on; the check runs again on each resume below
        // because the setting can change while the screen is away.
        v.findViewById<CardView>(ViewIds.search_placeholder).showIf(v.activity.isLocationEnabled())
        val mapFragment = v.activity.fragmentManager.findFragmentById(R.id.map) as MapFragment
        // getMapAsync calls back once the map is ready; until then mapUtils and mapMove stay empty
        // and no map binding runs.
        mapFragment.getMapAsync { googleMap ->
            initMap(v, mapUtils, mapMove, selectedStations, pinImage, pinIconGenerator, googleMap)
        }

        bind(resumed) {
            v.findViewById<CardView>(ViewIds.search_placeholder).showIf(v.activity.isLocationEnabled())
            v.findViewById<FloatingActionButton>(ViewIds.layer_satellite).showIf(v.activity.isLocationEnabled())
        }

        // The my-location layer is enabled only when both permission and location services are on,
        // and each fix then dispatches ChangeCurrentLocation. The search card click set here uses
        // the camera target; the binding below replaces it whenever a current location arrives,
        // and whichever binding runs last wins.
        bind(latestToPair(mapUtils, locationPermissionGranted.distinctUntilChanged())) { (utils, permissionGranted) ->
            val map = utils.map
            if (permissionGranted && v.activity.isLocationEnabled()) {
                map.isMyLocationEnabled = true
                map.uiSettings?.isMyLocationButtonEnabled = true
                map.setOnMyLocationChangeListener { location ->
                    v.dispatch(StationListAction.ChangeCurrentLocation(GeoLocation(location.latitude, location.longitude)))
                }
            }
            v.findViewById<CardView>(ViewIds.search_placeholder).setOnClickListener {
                openSearch(v.activity, GeoLocation(map.cameraPosition.target.latitude, map.cameraPosition.target.longitude))
            }
        }

        bind(v.state.currentLocation.filter { it.location != null }) { (location) ->
            v.findViewById<CardView>(ViewIds.search_placeholder).setOnClickListener {
                // The filter above makes the non-null assertion hold.
                openSearch(v.activity, GeoLocation(location!!.lat, location.lon))
            }
        }

        // After 200 ms with no camera movement, an area is dispatched from the camera target and
        // the distance to the far-left corner; a target with that corner 5 km away yields an Area
        // carrying 5000.
        bind(mapMove.debounce(200, TimeUnit.MILLISECONDS)) { map ->
            val latitude = map.cameraPosition.target.latitude
            val longitude = map.cameraPosition.target.longitude
            v.dispatch(
                StationListAction.ChangeArea(
                    Area(GeoLocation(latitude, longitude), computeDistanceMeters(map, latitude, longitude))
                )
            )
        }

        // On each selection the camera animates to the station over 400 ms and the previous
        // station's pin is restored; clearing the selection leaves the camera where it is.
        bind(latestToPair(mapUtils, selectedStations)) { (utils, selected) ->
            val selectedStation = selected.first
            val (map, clusterManager, spotRenderer) = utils
            if (selectedStation != null) {
                map.animateCamera(
                    CameraUpdateFactory.newLatLng(LatLng(selectedStation.location.lat, selectedStation.location.lon)),
                    400, null
                )
                refreshMarker(pinImage, v, pinIconGenerator, clusterManager, selected, spotRenderer)
            }
        }

        // switchMap drops the distance stream of the old selection. With no selection it emits
        // Result2.Idle, so the combined binding still gets a value.
        val distance = selectedStations.switchMap { selected ->
            selected.first?.let { v.state.distance(it.id) } ?: Observable.just(Result2.Idle)
        }
        // bindFilterPanel runs again on every distance state change, so the distance text and
        // spinner follow the request.
        bind(latestToTriple(mapUtils, selectedStations, distance)) { (utils, selected, distanceState) ->
            val selectedStation = selected.first
            val (map, clusterManager, spotRenderer) = utils
            if (selectedStation != null) {
                bindFilterPanel(v, pinImage, pinIconGenerator, clusterManager, selected, spotRenderer, distanceState)
            }
        }

        // Results are stored per filter. A filter with no entry yet is treated as Result2.Idle.
        val chargeSpotsState = v.state.filter.switchMap { filter ->
            v.state.chargeSpots.map { it[filter] ?: Result2.Idle }
        }
        // A failed load shows a snackbar built from the error with the error_stations string; the
        // progress bar shows while the first load is pending or while loaded data is refreshing.
        bind(chargeSpotsState) { chargeSpots ->
            if (chargeSpots is Result2.Failure) {
                v.findViewById<CoordinatorLayout>(ViewIds.map_coordinator).snackbar(
                    (chargeSpots.error as ApiError).resolve()
                        .toMessage(v.context, v.string(R.string.error_stations))
                )
            }
            v.findViewById<ProgressBar>(ViewIds.progress).showIf(
                chargeSpots is Result2.Pending ||
                    chargeSpots is Result2.Success && chargeSpots.value.refresh is Async.Loading
            )
        }

        // Any filter change empties the clusters at once, so the old filter's pins do not stay up
        // while the stations binding refills them.
        bind(latestToPair(mapUtils, v.state.filter)) { (utils, _) ->
            val (_, clusterManager) = utils
            clusterManager.clearItems()
            clusterManager.cluster()
        }

        // Each change of filter or area requests stations for that pair.
        bind(latestToPair(v.state.filter, v.state.area)) { (filter, area) ->
            v.dispatch(StationListAction.GetStations(area, filter))
        }

        // debounce emits on a computation thread, so values move to the main thread before the map
        // projection is read; switchMap drops the pipeline built for the previous camera position.
        val stations = mapMove.debounce(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .switchMap { map ->
                val longitudeList = listOf(
                    map.projection.visibleRegion.farLeft.longitude,
                    map.projection.visibleRegion.farRight.longitude,
                    map.projection.visibleRegion.latLngBounds.southwest.longitude,
                    map.projection.visibleRegion.latLngBounds.northeast.longitude
                )

                val latitudeList = listOf(
                    map.projection.visibleRegion.farLeft.latitude,
                    map.projection.visibleRegion.farRight.latitude,
                    map.projection.visibleRegion.latLngBounds.southwest.latitude,
                    map.projection.visibleRegion.latLngBounds.northeast.latitude
                )

                // The box takes the min and max over four corners, so a tilted or rotated view is
                // fully covered; corner longitudes 17.02, 17.40, 17.00 and 17.45 give the range
                // 17.00..17.45.
                val horizontalLeftLon = longitudeList.minOrNull() ?: map.projection.visibleRegion.farLeft.longitude
                val horizontalRightLon = longitudeList.maxOrNull() ?: map.projection.visibleRegion.farRight.longitude
                val verticalBottomLat = latitudeList.minOrNull() ?: map.projection.visibleRegion.latLngBounds.southwest.latitude
                val verticalTopLat = latitudeList.maxOrNull() ?: map.projection.visibleRegion.latLngBounds.northeast.latitude

                // For each filter, the loaded set (empty unless the result is Success) is narrowed
                // to stations inside the box; distinctUntilChanged skips the refill when the
                // visible set is unchanged.
                v.state.filter.subscribeOn(Schedulers.computation()).switchMap { filter ->
                    latestToPair(
                        mapUtils,
                        v.state.chargeSpots
                            .map { it[filter] ?: Result2.Idle }
                            .map { (it as? Result2.Success)?.value?.data ?: emptySet() }
                            .map {
                                it.filter {
                                    it.location.lat in (verticalBottomLat..verticalTopLat) &&
                                        it.location.lon in (horizontalLeftLon..horizontalRightLon)
                                }
                            }
                            .distinctUntilChanged()
                    )
                }
            }
        // Items are replaced rather than merged, so the cluster manager holds only the stations
        // currently in view; cluster() then redraws them.
        bind(stations) { (utils, visibleStations) ->
            val (_, clusterManager) = utils
            val items = visibleStations.map { StationClusterItem(it) }
            clusterManager.clearItems()
            clusterManager.addItems(items)
            clusterManager.cluster()
        }

        // Both filter cards carry a badge, which is hidden at zero criteria and otherwise shows
        // the count.
        bind(v.state.filter.map { it.countCriteria() }) { count ->
            v.findViewById<FrameLayout>(ViewIds.filter_count_layout).showIf(count > 0)
            v.findViewById<FrameLayout>(ViewIds.filter_count_layout2).showIf(count > 0)
            v.findViewById<TextView>(ViewIds.filter_count).text = count.toString()
            v.findViewById<TextView>(ViewIds.filter_count2).text = count.toString()
        }

        // Fits the camera to each pushed viewport with 10 pixels of padding.
        bind(latestToPair(mapUtils, boundsSubject)) { (utils, bounds) ->
            utils.map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds(
                        LatLng(bounds.southWest.lat, bounds.southWest.lon),
                        LatLng(bounds.northEast.lat, bounds.northEast.lon)
                    ), 10
                )
            )
        }

        // resetPanel and bindFilterPanel swap which of the two filter cards is visible; both open
        // the same filter screen.
        v.findViewById<CardView>(ViewIds.filter).setOnClickListener { openFilter(v.activity) }
        v.findViewById<CardView>(ViewIds.filter2).setOnClickListener { openFilter(v.activity) }
    }
}

/**
 * Runs once the map is ready, and a null map leaves the screen without any map setup. It publishes
 * the MapUtils bundle, routes camera and marker events to the cluster manager, turns clicks into
 * selection pairs, and sets the starting camera and the layer toggle.
 */
private fun initMap(
    v: View,
    mapUtils: BehaviorSubject<MapUtils>,
    mapMove: BehaviorSubject<GoogleMap>,
    selectedStations: BehaviorSubject<Pair<Station?, Station?>>,
    pinImage: ImageView,
    pinIconGenerator: IconGenerator,
    googleMap: GoogleMap?
) {
    if (googleMap != null) {
        val clusterManager = ClusterManager<StationClusterItem>(v.context, googleMap)
        val spotRenderer = StationClusterRenderer(v.context, googleMap, clusterManager)
        mapUtils.onNext(MapUtils(googleMap, clusterManager, spotRenderer))
        clusterManager.setRenderer(spotRenderer)
        // The cluster manager reclusters when the camera settles and receives marker clicks, which
        // lets its item and cluster listeners below fire.
        googleMap.setOnCameraIdleListener(clusterManager)
        googleMap.setOnMarkerClickListener(clusterManager)
        googleMap.setOnMapClickListener {
            // take(1) on the BehaviorSubject reads the current pair at once, and the old current
            // station becomes second; (A, null) becomes (null, A), so refreshMarker can restore A.
            selectedStations.take(1).subscribe { previous ->
                selectedStations.onNext(null to previous.first)
            }
            resetPanel(v)
            // Every shown marker gets its plain station pin back.
            for (marker in clusterManager.markerCollection.markers) {
                marker.setIcon(pinIcon(v, pinIconGenerator, pinImage, spotRenderer.getClusterItem(marker).station))
            }
        }
        // Clicking B while A is selected gives (B, A); returning true marks the click as handled,
        // so the map's default marker behavior does not run.
        clusterManager.setOnClusterItemClickListener { item ->
            selectedStations.take(1).subscribe { previous ->
                selectedStations.onNext(item.station to previous.first)
            }
            true
        }
        clusterManager.setOnClusterClickListener { cluster ->
            resetPanel(v)
            for (marker in clusterManager.markerCollection.markers) {
                marker.setIcon(pinIcon(v, pinIconGenerator, pinImage, spotRenderer.getClusterItem(marker).station))
            }
            // The camera fits the cluster's items with 50 dp of padding, and returning true marks
            // the click as handled.
            val boundsBuilder = LatLngBounds.builder()
            for (item in cluster.items) {
                boundsBuilder.include(item.position)
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), v.dp(50)))
            true
        }
        // One emission right away gives the area binding a map before any camera movement.
        mapMove.onNext(googleMap)
        // The top padding of 56 dp keeps map controls and the camera center clear of that strip.
        googleMap.setPadding(0, v.dp(56), 0, 0)
        googleMap.setOnCameraMoveListener { mapMove.onNext(googleMap) }
        // The minimum zoom equals the starting zoom, so the user cannot zoom out past the starting
        // view.
        googleMap.setMinZoomPreference(6.4F)
        googleMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(LatLng(48.878498826949844, 19.69128292053938)).zoom(6.4F).build()
            )
        )
        // Icon 02 marks satellite mode and icon 01 marks any other type.
        v.findViewById<FloatingActionButton>(ViewIds.layer_satellite).setImageResource(
            if (googleMap.mapType == GoogleMap.MAP_TYPE_SATELLITE) R.drawable.ic_map_select_02 else R.drawable.ic_map_select_01
        )
        v.findViewById<FloatingActionButton>(ViewIds.layer_satellite).setOnClickListener {
            // The icon is set for the type that follows the toggle. Normal shows icon 02 and then
            // becomes satellite.
            v.findViewById<FloatingActionButton>(ViewIds.layer_satellite).setImageResource(
                if (googleMap.mapType == GoogleMap.MAP_TYPE_NORMAL) R.drawable.ic_map_select_02 else R.drawable.ic_map_select_01
            )
            // Any type other than satellite switches to satellite, and satellite switches to normal.
            googleMap.mapType = if (googleMap.mapType != GoogleMap.MAP_TYPE_SATELLITE) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
        }
    }
}

private fun pinIcon(v: View, iconGenerator: IconGenerator, pinImage: ImageView, station: Station): BitmapDescriptor {
    // The shared pinImage takes the station's icon and the whole pin view is rendered to a bitmap,
    // so each call overwrites the image that the previous call set.
    pinImage.setImageDrawable(v.drawable(station.icon))
    return BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())
}

private fun resetPanel(v: View) {
    // Returns the panel to its no-selection layout: the first filter card shown, and the second
    // filter card, the station card and the navigate button hidden.
    v.findViewById<CardView>(ViewIds.filter).show()
    v.findViewById<CardView>(ViewIds.filter2).hide()
    v.findViewById<CardView>(ViewIds.spotView).hide()
    v.findViewById<FloatingActionButton>(ViewIds.navigate).hide()
}

/** Restores the pin icon of the previously selected station. */
private fun refreshMarker(
    pinImage: ImageView,
    v: View,
    iconGenerator: IconGenerator,
    clusterManager: ClusterManager<StationClusterItem>,
    selected: Pair<Station?, Station?>,
    spotRenderer: StationClusterRenderer
) {
    val previous = selected.second
    if (previous != null) {
        // The previous station's marker is looked up through the renderer with a new cluster item;
        // when no shown marker matches, nothing changes.
        val marker = clusterManager.markerCollection.markers.firstOrNull {
            spotRenderer.getMarker(StationClusterItem(previous)) == it
        } ?: return
        marker.setIcon(pinIcon(v, iconGenerator, pinImage, spotRenderer.getClusterItem(marker).station))
    }
}

private fun bindStationDetails(
    v: View,
    station: Station,
    distanceState: Result2<ApiError, DataState<Distance>>
) {
    // Each non-null current location dispatches a LoadDistance for this station together with the
    // geo_web_key string.
    v.state.currentLocation.filter { it.location != null }.observe { currentLocation ->
        v.dispatch(
            StationAction.LoadDistance(
                station.id,
                currentLocation.location!!,
                station.location,
                v.string(R.string.geo_web_key)
            )
        )
    }
    v.findViewById<TextView>(ViewIds.station_name).text = station.name
    v.findViewById<TextView>(ViewIds.address).text = station.address.toString()
    // The address row is hidden when the address text is blank.
    v.findViewById<LinearLayout>(ViewIds.address_layout).showIf(!station.address.toString().isBlank())
    // The distance image spins while pending and stops on success or failure; any other state
    // leaves it as it is.
    when (distanceState) {
        is Result2.Pending -> v.findViewById<ImageView>(ViewIds.distance_image).startSpinning()
        is Result2.Success -> v.findViewById<ImageView>(ViewIds.distance_image).animation?.cancel()
        is Result2.Failure -> v.findViewById<ImageView>(ViewIds.distance_image).animation?.cancel()
        else -> Unit
    }
    // On success the text is the loaded distance, or empty when data is null; pending, idle and
    // failure all show "?? km".
    v.findViewById<TextView>(ViewIds.distance).text =
        if (distanceState is Result2.Success) distanceState.value.data?.distance else "?? km"
    v.findViewById<FloatingActionButton>(ViewIds.navigate).setOnClickListener {
        v.context.navigate(station.location.lat, station.location.lon)
    }
    v.findViewById<LinearLayout>(ViewIds.station_layout).setOnClickListener {
        openStation(v.activity, station.id)
    }
    v.findViewById<CardView>(ViewIds.spotView).show()
    v.findViewById<FloatingActionButton>(ViewIds.navigate).show()
}

private fun bindFilterPanel(
    v: View,
    pinImage: ImageView,
    iconGenerator: IconGenerator,
    clusterManager: ClusterManager<StationClusterItem>,
    selected: Pair<Station?, Station?>,
    spotRenderer: StationClusterRenderer,
    distanceState: Result2<ApiError, DataState<Distance>>
) {
    // Swaps the filter cards the opposite way from resetPanel, restores the previous pin, and then
    // fills the station card when a station is selected.
    v.findViewById<CardView>(ViewIds.filter).hide()
    v.findViewById<CardView>(ViewIds.filter2).show()
    refreshMarker(pinImage, v, iconGenerator, clusterManager, selected, spotRenderer)
    val station = selected.first
    if (station != null) bindStationDetails(v, station, distanceState)
}
