/*
 * Robolectric tests of the station detail screen, run against the in-process backend that
 * BackendRule provides. Each test opens a StationActivity for a seeded station id and waits until
 * its texts show. It then acts on views and checks the shown texts, the next started activity or
 * the dialog that opens. Backend rows are edited between steps, so only a later load or check can
 * see the change.
 */
package ui.station

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.StationListAction
import app.charging.GeoLocation
import app.charging.StationId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.dialogTexts
import testing.find
import testing.logIn
import testing.nextStarted
import testing.start
import testing.clickText
import testing.texts
import testing.user
import testing.waitForText
import testing.waitUntil
import ui.charging.ChargingPreviewActivity

@RunWith(RobolectricTestRunner::class)
class StationTest {
    @get:Rule val rule = BackendRule()

    /**
     * Builds the activity for the id and waits for the station's name from the backend's
     * "stations" table, so callers start from a loaded screen. The !! fails the test for an id the
     * table lacks.
     */
    private fun open(id: String): StationActivity {
        val activity = Robolectric.buildActivity(StationActivity::class.java, app.createStationIntent(StationId(id))).setup().get()
        val name = rule.backend.table("stations")[id]!!["name"].asString
        waitUntil { name in activity.texts() }
        return activity
    }

    @Test
    fun detailShowsTheStationWithDistanceDirectionsAndRefresh() {
        // The location is set before the screen opens so the detail can show a distance ("0.7 km")
        // for st1.
        app.dispatch(StationListAction.ChangeCurrentLocation(GeoLocation(48.15, 17.11)))
        val activity = open("st1")
        waitUntil { "0.7 km" in activity.texts() }
        assertTrue(activity.texts().containsAll(listOf("Open all day", "(12)", "Type 2", "SK*EVC*E0001", "CCS", "Corner café")))
        // The filter keeps screen order, so this also checks which connector has which state.
        assertEquals(listOf("Available", "Occupied", "Available"), activity.texts().filter { it == "Available" || it == "Occupied" })

        activity.findViewById<LinearLayout>(R.id.connector_show_hide).performClick()
        // The price only appears after the connector section is expanded by the click above.
        waitUntil { "0.30 €/kWh" in activity.texts() }

        activity.findViewById<android.view.View>(R.id.navigate).performClick()
        // The navigate button must start an intent with exactly this URI, which carries the
        // destination coordinates and the driving flag.
        assertEquals("http://maps.google.com/maps?&daddr=48.144,17.1077&dirflg=d", nextStarted().dataString)

        // The row is changed after the first load, so the new opening hours can only appear
        // through a reload.
        rule.backend.table("stations")["st1"]!!.addProperty("openingHours", "Mon-Fri 6-22")
        // The refresh listener is read by reflection from SwipeRefreshLayout's private field
        // mListener and called directly, standing in for a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(activity.findViewById(R.id.station_swipe_to_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { "Mon-Fri 6-22" in activity.texts() }
    }

    @Test
    fun aConnectorLeadsToTheDialogsOrThePreview() {
        // Neither of these first two taps needs a login: st2's connector opens the roaming dialog
        // and st6's opens the chargeable one.
        open("st2").clickText("SK*RMA*E0101")
        assertEquals(app.getString(R.string.station_connector_roaming_title), dialogTexts().first())

        open("st6").clickText("SK*EVC*E0006")
        assertEquals(app.getString(R.string.station_connector_chargeable_title), dialogTexts().first())

        // With a user logged in, a connector tap starts ChargingPreviewActivity instead of opening
        // a dialog.
        rule.user()
        logIn()
        val station = open("st1")
        station.clickText("SK*EVC*E0002")
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ChargingPreviewActivity::class.java.name, nextStarted().component!!.className)

        // Taken since: the second tap acts on its own check, not on the first one's answer.
        rule.backend.table("stations")["st1"]!!.getAsJsonArray("connectors")[2].asJsonObject.addProperty("state", "BUSY")
        station.clickText("SK*EVC*E0002")
        station.waitForText(app.getString(R.string.station_already_charging))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun anUnknownStationShowsItsErrorClearOfTheNavigateButtonAndAWayBack() {
        // This uses start instead of open, because open would look up a name that st99 does not
        // have in the table.
        val activity = start<StationActivity>(app.createStationIntent(StationId("st99")))
        waitUntil { activity.findViewById<View>(R.id.detail_error).isShown }
        val navigate = Rect().also { activity.findViewById<View>(R.id.navigate).getGlobalVisibleRect(it) }
        listOf(R.id.titleError, R.id.descriptionError, R.id.empty_screen_action).forEach { id ->
            val error = Rect().also { assertTrue(activity.findViewById<View>(id).getGlobalVisibleRect(it)) }
            // Each error view must be visible and lie wholly above or wholly below the navigate
            // button's visible rectangle, so they never overlap.
            assertTrue(error.top >= navigate.bottom || error.bottom <= navigate.top)
        }
        // Clicking the toolbar's first ImageButton must finish the activity.
        activity.findViewById<Toolbar>(R.id.detail_toolbar).find { it is android.widget.ImageButton }!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
