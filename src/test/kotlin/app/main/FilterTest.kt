/*
 * Checks the filter screen, which edits a temporary filter until its apply button is pressed. The
 * DC row toggles its checkbox, and the toolbar's reset clears it. Applying closes the screen and
 * publishes the categories to app.filter. The connector picker writes its choice to
 * app.tempFilterConnectors, which the filter screen shows when the picker is saved. Each test
 * dispatches ResetFilter first, so it starts from an empty filter.
 */
package app.main

import android.widget.CheckBox
import androidx.appcompat.widget.Toolbar
import app.action.StationListAction
import app.charging.CurrentType
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.clickText
import testing.latest
import testing.nextStarted
import testing.texts
import testing.start
import testing.waitUntil
import ui.filter.ConnectorActivity
import ui.filter.FilterActivity

/** The filter screen: the temporary filter edited, reset, and applied. */
@RunWith(RobolectricTestRunner::class)
class FilterTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun theEditedFilterIsResetOrAppliedAndTheScreenCloses() {
        // The reader is taken before the reset, so it sees every later change to the applied
        // filter.
        val filter = app.filter.latest()
        app.dispatch(StationListAction.ResetFilter)
        val screen = start<FilterActivity>()
        val dc = screen.findViewById<CheckBox>(R.id.accumulatorFilterCheckboxDcDc)
        // Tapping the DC row checks the DC checkbox in the temporary filter.
        screen.findViewById<android.view.View>(R.id.dc).performClick()
        waitUntil { dc.isChecked }
        // The toolbar's reset item clears the temporary choice while the screen stays open.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.reset, 0)
        waitUntil { !dc.isChecked }

        screen.findViewById<android.view.View>(R.id.dc).performClick()
        waitUntil { dc.isChecked }
        screen.findViewById<android.view.View>(R.id.filter_btn).performClick()
        // Applying finishes the screen at once, while the filter update may arrive later.
        assertTrue(screen.isFinishing)
        // The applied filter holds only the DC category.
        waitUntil { filter()?.categories == listOf(CurrentType.DC) }
    }

    @Test
    fun connectorTypesPickedComeBackToTheFilterScreen() {
        app.dispatch(StationListAction.ResetFilter)
        val filterScreen = start<FilterActivity>()
        filterScreen.findViewById<android.view.View>(R.id.filter_by_connector).performClick()
        val connectors = start<ConnectorActivity>(nextStarted())
        waitUntil { connectors.texts().contains("CCS") }
        val picked = app.tempFilterConnectors.latest()
        connectors.clickText("CCS")
        // The picked connectors go to the temporary filter before they are saved.
        waitUntil { picked()?.connectorTypes?.map { it.name } == listOf("CCS") }
        connectors.findViewById<android.view.View>(R.id.save).performClick()
        assertTrue(connectors.isFinishing)
        // After saving, the filter screen lists the picked connector.
        waitUntil { filterScreen.texts().contains("CCS") }
    }
}
