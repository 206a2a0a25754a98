/*
 * Tests the search screen the way the map opens it. openSearch is called with a plain Activity and
 * a location, and the SearchActivity intent it starts is then launched. The BackendRule backend
 * answers the typed queries. The tests wait on the screen's texts for results, the empty state or
 * the retry text, and read map moves from boundsSubject.
 */
package app.main

import android.app.Activity
import android.widget.EditText
import app.api.apiBaseUrl
import app.charging.GeoLocation
import backend.Backend
import app.data.prefs.boundsSubject
import app.data.prefs.openSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.clickText
import testing.latest
import testing.nextStarted
import testing.start
import testing.texts
import testing.waitUntil
import ui.SearchActivity
import ui.station.StationActivity

/** The search screen as the map opens it: places first, then stations; the empty state. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val rule = BackendRule()

    private fun openSearch(): SearchActivity {
        // A bare Activity is enough as the caller; only the intent that openSearch starts is used
        // afterwards.
        openSearch(Robolectric.buildActivity(Activity::class.java).setup().get(), GeoLocation(48.1486, 17.1077))
        return start(nextStarted())
    }

    @Test
    fun aQueryShowsPlacesThenStationsThatOpenTheStationOrMoveTheMap() {
        val search = openSearch()
        search.findViewById<EditText>(R.id.search_text).setText("bratislava")
        // Results arrive asynchronously, so the test waits until a place and a station are both
        // listed.
        waitUntil { search.texts().containsAll(listOf("Bratislava", "Old Town car park")) }
        // Places come before stations in the list.
        assertTrue(search.texts().indexOf("Bratislava") < search.texts().indexOf("Old Town car park"))

        search.clickText("Old Town car park")
        assertEquals(StationActivity::class.java.name, nextStarted().component!!.className)
        // Taken before the place click, so bounds() then returns what boundsSubject emitted for
        // that click.
        val bounds = boundsSubject.latest()
        search.clickText("Bratislava")
        assertEquals(48.2286, bounds()!!.northEast.latitude, 1e-6)
        // Choosing a place sets the map's bounds and closes the search.
        assertTrue(search.isFinishing)
    }

    @Test
    fun aQueryWithoutResultsShowsTheEmptyState() {
        val search = openSearch()
        search.findViewById<EditText>(R.id.search_text).setText("nowhere at all")
        waitUntil { search.texts().contains(app.getString(R.string.search_empty_title)) }
    }

    @Test
    fun aFailedSearchShowsTheErrorAndTriesAgain() {
        val search = openSearch()
        search.findViewById<EditText>(R.id.search_text).setText("nowhere at all")
        // The first query succeeds with the empty state before the backend is stopped, so the
        // later error comes from the failed request.
        waitUntil { search.texts().contains(app.getString(R.string.search_empty_title)) }
        // With the backend stopped, the next query fails and the screen offers a retry.
        rule.backend.stop()
        search.findViewById<EditText>(R.id.search_text).setText("old town")
        waitUntil { search.texts().contains(app.getString(R.string.try_again)) }
        rule.backend = Backend().start()
        // The new backend's baseUrl is assigned so that the retry's request reaches it.
        apiBaseUrl = rule.backend.baseUrl
        // Retry repeats the query that failed, which now finds the station.
        search.clickText(app.getString(R.string.try_again))
        waitUntil { search.texts().contains("Old Town car park") }
    }
}
