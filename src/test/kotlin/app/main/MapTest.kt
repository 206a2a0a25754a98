/*
 * Drives the main screen's map tab under Robolectric against the BackendRule backend. Each test
 * starts MainActivity, then calls mapAt, which switches to the map tab, moves the camera and waits
 * for markers before anything is clicked. A marker tap is checked through the station card.
 * Launched screens are checked through nextStarted, and a filter change through the latest value
 * of app.chargeSpots. mapAt has to run after start, because it looks the map fragment up in the
 * started activity.
 */
package app.main

import android.Manifest
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.charging.CurrentType
import app.http.Result2
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.latest
import testing.nextStarted
import testing.start
import testing.texts
import testing.waitUntil
import ui.MainActivity
import ui.SearchActivity
import ui.filter.FilterActivity
import ui.station.StationActivity

/** The map tab on the stand-in map: markers of the area, the station card, the buttons. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val rule = BackendRule()

    /** The map tab of a started main screen, its camera over the old town at the given zoom. */
    private fun mapAt(main: MainActivity, zoom: Float): GoogleMap {
        // The second child of the bottom bar switches the pager to the map, so the fragment with
        // R.id.map is attached before it is looked up.
        main.findViewById<LinearLayout>(R.id.bottomBarContainer).getChildAt(1).performClick()
        var map: GoogleMap? = null
        (main.fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.1486, 17.1077), zoom))
        // Markers load only after the camera has moved, so this wait passes the larger limit 30 to
        // waitUntil before the map is returned.
        waitUntil(30) { map!!.markers.isNotEmpty() }
        return map!!
    }

    @Test
    fun markersOfTheAreaOpenTheStationCardAndTheStation() {
        // The permission is granted before the activity starts, so the screen starts with location
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start<MainActivity>()
        val map = mapAt(main, 12f)

        map.clickMarker(map.markers.first())
        val card = main.findViewById<View>(R.id.spotView)
        // The card counts as loaded only once it is visible and already shows some text.
        waitUntil { card.isShown && card.texts().isNotEmpty() }
        main.findViewById<View>(R.id.station_layout).performClick()
        // nextStarted gives the intent the click launched; only its target class is compared.
        assertEquals(StationActivity::class.java.name, nextStarted().component!!.className)

        main.findViewById<View>(R.id.layer_satellite).performClick()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        main.findViewById<View>(R.id.search_placeholder).performClick()
        assertEquals(SearchActivity::class.java.name, nextStarted().component!!.className)
        main.findViewById<View>(R.id.filter).performClick()
        assertEquals(FilterActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun nearStationsDrawAsOneGroupThatZoomsInWithoutACard() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start<MainActivity>()
        // Zoom 10 is farther out than the first test's 12, so stations near each other are drawn
        // as one group.
        val map = mapAt(main, 10f)
        // any stops at the first marker whose click leaves the camera zoomed past 10.
        val zoomsIn = map.markers.any { marker -> map.clickMarker(marker); map.cameraPosition.zoom > 10f }
        assertTrue(zoomsIn)
        // A group click zooms in without opening the station card.
        assertFalse(main.findViewById<View>(R.id.spotView).isShown)
    }

    @Test
    fun anAppliedFilterReloadsTheMap() {
        val main = start<MainActivity>()
        mapAt(main, 12f)
        main.findViewById<View>(R.id.filter).performClick()
        // The filter screen is started by hand from the intent the filter button launched.
        val filter = start<FilterActivity>(nextStarted())
        filter.findViewById<View>(R.id.dc).performClick()
        // Tapping the DC option also checks the DC-DC accumulator box; the test waits for that
        // before it applies the filter.
        waitUntil { filter.findViewById<android.widget.CheckBox>(R.id.accumulatorFilterCheckboxDcDc).isChecked }
        filter.findViewById<View>(R.id.filter_btn).performClick()
        // spots() reads whatever app.chargeSpots has emitted most recently, so it sees the reload
        // the apply button causes.
        val spots = app.chargeSpots.latest()
        // Passes once the map's request has exactly one key whose categories are just DC, and its
        // single result is a Success.
        waitUntil { spots()?.keys?.map { it.categories } == listOf(listOf(CurrentType.DC)) && spots()!!.values.single() is Result2.Success }
    }
}
