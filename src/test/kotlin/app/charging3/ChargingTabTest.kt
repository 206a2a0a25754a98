/*
 * Robolectric tests that drive the main screen's charging tab against the BackendRule server and
 * check its pages, dialogs and started activities. Each test first sets up a user or a guest, logs
 * in where it needs to, and then opens the tab with openChargingTab. Chargings are started through
 * the app's own dispatch, and the backend tables are edited in place, for example to move a start
 * an hour back or to drop a wallbox. A dispatched GetChargingHistoryRequest then makes the app
 * load the edited data. Loads are asynchronous, so every check on loaded content first polls with
 * waitUntil.
 */
package app.charging3

import testing.latest
import app.http.Async
import app.http.Result2
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import app.action.UserAction
import app.action.ChargingEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.dialogTexts
import testing.logIn
import testing.texts
import testing.user
import testing.waitForText
import testing.waitUntil
import ui.charging.ChargingPreviewActivity
import ui.charging.ChargingSummaryActivity
import ui.charging.scanner.ScannerActivity
import ui.station.HelpActivity

/** The charging tab of the main screen: its pages, the station-id dialog, the wallbox, stop and summary. */
@RunWith(RobolectricTestRunner::class)
class ChargingTabTest {
    /**
     * Gives each test a fresh backend, whose tables the tests read and edit directly.
     */
    @get:Rule val rule = BackendRule()

    /**
     * Finds a page by the coordinator view it holds, not by its child index. Position 0 picks the
     * child holding charge_coordinator, and any other position picks the one holding
     * private_charge_coordinator. `single` throws unless exactly one built child matches.
     */
    private fun page(main: android.app.Activity, position: Int): View =
        main.findViewById<ViewPager>(R.id.chargingPager).let { pager -> (0 until pager.childCount).map(pager::getChildAt) }
            .single { it.findViewById<View>(if (position == 0) R.id.charge_coordinator else R.id.private_charge_coordinator) != null }

    @Test
    fun tabShowsThePlaceholderThenTheCarWhileChargingAndHelp() {
        // Before any login, the tab shows the unlogged message in its login list.
        val main = openChargingTab()
        waitUntil { app.getString(R.string.unlogged_message_charging) in main.findViewById<View>(R.id.chargeLoginRecycler).texts() }

        // The charging is started with car "c1", so the toolbar then shows that car's make and
        // model, and both the tabs and the login list are hidden.
        rule.driverWithCar()
        logIn()
        chargeAt("SK*EVC*E0004", car = "c1")
        val toolbar = main.findViewById<Toolbar>(R.id.chargingToolbar)
        waitUntil { toolbar.title == "Example Motors" }
        assertEquals("City 40", toolbar.subtitle)
        assertFalse(main.findViewById<View>(R.id.chargingTabs).isShown)
        assertFalse(main.findViewById<View>(R.id.chargeLoginRecycler).isShown)

        // Calls the help menu item directly, as a tap would, with no flags; it must open
        // HelpActivity.
        toolbar.menu.performIdentifierAction(R.id.charge_help, 0)
        awaitStarted(HelpActivity::class.java)
    }

    /** On a tall phone, where the idle page fills the screen. */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun publicPageOffersStationIdAndScanThenShowsTheRunningCharging() {
        rule.user()
        logIn()
        val main = openChargingTab()
        val public = page(main, 0)
        // The scan button appears only after the logged-in page has loaded, so the click waits for
        // it.
        waitUntil { public.findViewById<View>(R.id.charge_scan).isShown }
        public.findViewById<View>(R.id.charge_scan).performClick()
        awaitStarted(ScannerActivity::class.java)

        // `latest()` gives a function that reads the newest status. It is taken before the
        // charging starts, so the wait below sees the loads that the start sets off.
        val status = app.chargingStatus().latest()
        chargeAt("SK*EVC*E0004")
        // A status load that runs when the session changes would skip the request below.
        waitUntil { status() is Result2.Success && (status() as Result2.Success).value.update !is Async.Loading }
        // An hour on: the next status shows the hour's energy.
        rule.backend.table("chargingSessions").values.single().addProperty("startOfCharging", System.currentTimeMillis() - 3_600_000)
        // Makes the app reload the session, whose start now lies one hour back, so the timer reads
        // 1.
        app.dispatch(ChargingEvent.GetChargingHistoryRequest)
        // The energy and the timer are two binds of the charging state, each updated in its own turn.
        waitUntil { public.findViewById<TextView>(R.id.tvCreditValue).isShown && public.findViewById<TextView>(R.id.tvHours).text == "1" }
        // Only the leading digits are checked, because the rest of the energy figure depends on
        // elapsed milliseconds.
        assertTrue(public.findViewById<TextView>(R.id.tvCreditValue).text.startsWith("11"))
        assertEquals("Type 2", public.findViewById<TextView>(R.id.tvHeader).text)
        assertEquals("#SK*EVC*E0004", public.findViewById<TextView>(R.id.tvId).text)
        assertEquals("Main square", public.findViewById<TextView>(R.id.tvName).text)
        assertTrue(public.findViewById<TextView>(R.id.tvAddress).text.isNotBlank())
        assertFalse(public.findViewById<View>(R.id.public_no_charging).isShown)
        // getGlobalVisibleRect is true only if part of the stop button lies on screen, which is
        // why this test runs on the tall configuration.
        assertTrue(public.findViewById<View>(R.id.charge_stop_charging).getGlobalVisibleRect(android.graphics.Rect()))
    }

    @Test
    fun stationIdDialogKeepsABlankIdAndOpensThePreview() {
        // The station-id flow is checked without an account, on the device's guest session.
        guest()
        val main = openChargingTab()
        val public = page(main, 0)
        waitUntil { public.findViewById<View>(R.id.charge_validate).isShown }
        // With a blank id, the dialog stays open and shows the empty-id message instead of
        // submitting.
        val dialog = enterStationId(public, "") as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(app.getString(R.string.charge_no_evse_empty) in dialogTexts())

        // Opens a second id dialog; a known id starts ChargingPreviewActivity, whose
        // CHARGING_PREVIEW extra names the station.
        enterStationId(public, "SK*EVC*E0004")
        val preview = awaitStarted(ChargingPreviewActivity::class.java)
        assertTrue(preview.getStringExtra("CHARGING_PREVIEW")!!.contains("Main square"))
    }

    /** Validation answers: roaming and not chargeable open their dialogs; 404 and 409 their messages. */
    @Test
    fun stationIdValidationAnswers() {
        // Marking st9 as members only is what makes the E0011 id below answer with the
        // not-chargeable dialog.
        guest()
        rule.backend.table("stations")["st9"]!!.addProperty("membersOnly", true)
        val main = openChargingTab()
        val public = page(main, 0)
        waitUntil { public.findViewById<View>(R.id.charge_validate).isShown }

        // The dialog shown before the id dialog is recorded, so awaitDialog returns only the
        // answer dialog that comes after it.
        var before = ShadowDialog.getLatestDialog()
        enterStationId(public, "SK*RMA*E0101")
        assertTrue(app.getString(R.string.station_connector_roaming_title) in awaitDialog(before).let { dialogTexts() })
        before = ShadowDialog.getLatestDialog()
        enterStationId(public, "SK*EVC*E0011")
        assertTrue(app.getString(R.string.station_connector_chargeable_title) in awaitDialog(before).let { dialogTexts() })
        // The not-found and already-charging answers appear as text on the main screen, not as
        // dialogs, so they are awaited with waitForText.
        enterStationId(public, "SK*EVC*NONE")
        main.waitForText(app.getString(R.string.station_station_connector_not_found))
        enterStationId(public, "SK*EVC*E0010")
        main.waitForText(app.getString(R.string.station_already_charging))
    }

    /**
     * Opens the id dialog through charge_validate and waits for it as a dialog newer than the one
     * recorded before the click. It then types the id and presses the positive button. The dialog
     * is returned, so a caller can check whether it stayed open.
     */
    private fun enterStationId(public: View, id: String): android.app.Dialog {
        val before = ShadowDialog.getLatestDialog()
        public.findViewById<View>(R.id.charge_validate).performClick()
        val dialog = awaitDialog(before) as AlertDialog
        dialog.findViewById<TextView>(R.id.station_id_edittext)!!.text = id
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun privatePageShowsTheWallboxItsTariffAndStarts() {
        // The user owns wallbox st9. `user` is the same JSON object the backend keeps, so later
        // edits to it reach the server.
        val user = rule.user().apply { addProperty("privateStation", "st9") }
        logIn()
        val main = openChargingTab()
        // Setting the pager to page 1 must also move the tab layout's selection to 1, which is
        // asserted below.
        main.findViewById<ViewPager>(R.id.chargingPager).currentItem = 1
        val private = page(main, 1)
        waitUntil { private.findViewById<View>(R.id.private_wallbox).isShown }
        assertEquals(1, main.findViewById<TabLayout>(R.id.chargingTabs).selectedTabPosition)
        assertEquals(app.getString(R.string.private_charge_charging_start), main.findViewById<TextView>(R.id.private_start_charging_text).text)
        // The tariff start time comes from st9's data in the backend.
        assertEquals("22:00", private.findViewById<TextView>(R.id.private_new_wallbox_tariff_from).text)
        assertTrue(private.findViewById<TextView>(R.id.private_new_wallbox_status_text).text.isNotBlank())
        assertTrue(private.findViewById<TextView>(R.id.private_new_wallbox_tariff_label).text.isNotBlank())

        // The start button is looked up on the whole activity, not on the page. Its intent carries
        // the wallbox connector in START_PREVIEW_INFO.
        main.findViewById<View>(R.id.private_start_charging_btn).performClick()
        val start = awaitStarted(ui.charging.ChargingInitActivity::class.java)
        assertTrue(start.getStringExtra("START_PREVIEW_INFO")!!.contains("SK*EVC*E0011"))

        // The low-tariff switch is saved to the backend user, which the wait below polls.
        private.findViewById<View>(R.id.private_new_wallbox_low_tariff).performClick()
        waitUntil { user["isLowerTariffChargingOnly"]?.asBoolean == true }
        // The reloads that the changed user leads to land before the wallbox goes.
        val end = System.currentTimeMillis() + 1000
        val station = app.privateStation().latest()
        // Waits at least one second and until the station is no longer loading, so no reload is
        // still pending when the wallbox is removed.
        waitUntil { System.currentTimeMillis() > end && (station() as? Result2.Success)?.value?.update !is Async.Loading }
        // A profile loaded anew shows the switch off meanwhile, and leaves the stored choice as it is.
        val profile = app.profileState().latest()
        // ResetUser clears the profile and GetProfile loads it again. The one-second wait lets
        // every update of that reload land before the stored flag is checked.
        app.dispatch(UserAction.ResetUser)
        waitUntil { profile() !is Result2.Success }
        app.dispatch(UserAction.GetProfile)
        val loaded = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > loaded && profile() is Result2.Success }
        assertTrue(user["isLowerTariffChargingOnly"].asBoolean)

        // No wallbox yet: waiting for one, then none at all (the onboarding card).
        user.remove("privateStation")
        user.addProperty("isWaitingForWallboxAssignment", true)
        // Reloads with the wallbox removed and the user waiting for an assignment: the waiting
        // text shows and the onboarding card stays hidden.
        app.dispatch(ChargingEvent.GetChargingHistoryRequest)
        main.waitForText(app.getString(R.string.private_charging_desc_waiting_desc))
        assertFalse(private.findViewById<View>(R.id.private_new_wallbox).isShown)
        user.addProperty("isWaitingForWallboxAssignment", false)
        // With no assignment pending either, the no-wallbox text shows together with the
        // onboarding card.
        app.dispatch(ChargingEvent.GetChargingHistoryRequest)
        main.waitForText(app.getString(R.string.private_charging_desc_nowallbox))
        assertTrue(private.findViewById<View>(R.id.private_new_wallbox).isShown)
    }

    @Test
    fun stopSendsTheSessionsIdsAndTheSummaryShowsItRatesAndOpensTheReceipt() {
        rule.user()
        logIn()
        // Charges on connector "2" and then moves the start an hour back, so the summary shows one
        // hour.
        chargeAt("SK*EVC*E0004", "2")
        rule.backend.table("chargingSessions").values.single().addProperty("startOfCharging", System.currentTimeMillis() - 3_600_000)
        val main = openChargingTab()
        val public = page(main, 0)
        waitUntil { public.findViewById<View>(R.id.charge_stop_charging).isShown }
        // Stopping must remove the live session from the backend and write one history entry for
        // the same EVSE id.
        public.findViewById<View>(R.id.charge_stop_charging).performClick()

        val intent = awaitStarted(ChargingSummaryActivity::class.java)
        assertTrue(rule.backend.table("chargingSessions").isEmpty())
        assertEquals("SK*EVC*E0004", rule.backend.table("chargingHistory").values.single().getAsJsonObject("station")["evseID"].asString)

        // The last dialog is recorded before the summary starts, so the rating dialog it opens
        // counts as new.
        val before = ShadowDialog.getLatestDialog()
        val summary = testing.start<ChargingSummaryActivity>(intent)
        val texts = summary.texts()
        // Checks the energy in kWh, a duration starting "1h ", and a price starting with 3 and
        // ending in the euro sign. The connector's type name is checked next.
        assertTrue(texts.toString(), texts.any { it.startsWith("11") && it.endsWith("kWh") })
        assertTrue(texts.toString(), texts.any { it.startsWith("1h ") })
        assertTrue(texts.toString(), texts.any { it.startsWith("3") && it.endsWith("\u20ac") })
        assertTrue(texts.toString(), "Household socket" in texts)
        assertTrue(summary.findViewById<com.facebook.drawee.view.SimpleDraweeView>(R.id.charge_summary_map_image).hasController())

        // The full-version link must start a view of a PDF, typed application/pdf with a data URI
        // ending in ".pdf".
        summary.findViewById<View>(R.id.charge_summary_full_version).performClick()
        val receipt = shadowOf(app).nextStartedActivity
        assertEquals("application/pdf", receipt.type)
        assertTrue(receipt.dataString!!.endsWith(".pdf"))
        // The map tap opens a geo URI of the form geo:lat,lng?q=lat,lng(label).
        summary.findViewById<View>(R.id.charge_summary_map).performClick()
        assertTrue(Regex("geo:[0-9.]+,[0-9.]+\\?q=[0-9.]+,[0-9.]+\\(.+\\)").matches(shadowOf(app).nextStartedActivity.dataString!!))

        val rating = awaitDialog(before)
        // Sets all three rating bars to 4 and sends them. The backend's one rating then stores 4
        // under "clean", and the dialog closes after the thanks text appears.
        listOf(R.id.station_rating_first, R.id.station_rating_second, R.id.station_rating_third)
            .forEach { rating.findViewById<android.widget.RatingBar>(it).rating = 4f }
        rating.findViewById<View>(R.id.station_rating_sent).performClick()
        summary.waitForText(app.getString(R.string.charging_rating_thanks))
        assertEquals(4, rule.backend.table("ratings").values.single()["clean"].asInt)
        assertFalse(rating.isShowing)
    }
}
