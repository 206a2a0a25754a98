/*
 * Covers the main screen: the tab and payment result passed in its extras, the bottom bar, and the
 * first-login password prompt. It also checks the home tab's stations, messages, news and invoices
 * with their links. Home payments ask for privacy consent first, then either offer to remember a
 * card or, with one on file, open the gateway exactly once. Empty states and pull to refresh are
 * checked as well. Tests that read home seed the backend and dispatch location and news actions
 * before starting MainActivity, and wait on app state readers from latest().
 */
package app.main

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.NoSwipePager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.LinearLayout
import app.action.NewsAction
import app.action.StationListAction
import app.http.Result2
import app.charging.GeoLocation
import app.data.prefs.TabPosition
import app.data.prefs.startMainActivity
import app.profile.settle
import app.profile.started
import backend.json
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.clickText
import testing.latest
import testing.dialogTexts
import testing.logIn
import testing.nextStarted
import testing.shownDialog
import testing.start
import testing.texts
import testing.user
import testing.waitUntil
import ui.MainActivity
import ui.news.NewsActivity
import ui.profile.ChangePasswordActivity
import ui.station.StationActivity

/** The main screen with its bottom bar and pager, and the home tab. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = BackendRule()

    /**
     * Reads the pager whose current item is the shown tab.
     */
    private val MainActivity.pager get() = findViewById<NoSwipePager>(R.id.pager)

    @Test
    fun opensAtTheTabOfItsExtrasShowsThePaymentResultAndFollowsTheBottomBar() {
        // Opens on tab 3, with a true payment result, which shows the automatic-payment success
        // dialog.
        app.startMainActivity(3, true, TabPosition(3))
        val main = start<MainActivity>(nextStarted())
        waitUntil { shownDialog() != null }
        // Location is not granted in this test, so a permission request is started along with the
        // dialog.
        assertTrue(nextStarted().action!!.endsWith("REQUEST_PERMISSIONS"))
        assertEquals(3, main.pager.currentItem)
        assertTrue(dialogTexts().contains(app.getString(R.string.payment_automatic_succesfull_text)))
        shownDialog()!!.window!!.decorView.clickText("Close")
        // Tapping Close dismisses the dialog, leaving none shown.
        assertEquals(null, shownDialog())

        // The second bottom bar item switches the pager to page 1.
        main.findViewById<LinearLayout>(R.id.bottomBarContainer).getChildAt(1).performClick()
        waitUntil { main.pager.currentItem == 1 }
    }

    @Test
    fun aFirstLoginAsksToChangeTheOldPassword() {
        // With location granted, the next started activity is the password change, not a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("FIRST_LOGIN", true))
        val dialog = shownDialog() as AlertDialog
        assertTrue(dialog.window!!.decorView.texts().contains(app.getString(R.string.old_password_title)))
        // Accepting the prompt opens ChangePasswordActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ChangePasswordActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun homeShowsTheNearestStationsMessagesNewsAndInvoicesWithTheirLinks() {
        rule.user("payer@example.com")
        logIn("payer@example.com")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The current location must be set before home can show distances to stations.
        app.dispatch(StationListAction.ChangeCurrentLocation(GeoLocation(48.1486, 17.1077)))
        // The news as a refresh left them: the placeholders of a load wait for no later answer.
        val news = app.news.latest()
        app.dispatch(NewsAction.GetNews(GeoLocation(48.1486, 17.1077)))
        // Waits for the news load to succeed before the screen starts, so home shows loaded news.
        waitUntil { news() is Result2.Success }
        val main = start<MainActivity>()
        val home = main.findViewById<View>(R.id.home_refresh)
        // These cover each home section: a nearest station, a message, a news item, an invoice and
        // its pay button.
        val expected = listOf("Old Town car park", "Rate a station", "Welcome", "Invoice 2025000245", "Pay 24.15 €")
        // A distance ending in " km" that does not start with "??" shows that the location was
        // used.
        waitUntil(30) { home.texts().containsAll(expected) && home.texts().any { it.endsWith(" km") && !it.startsWith("??") } }

        home.clickText("Old Town car park")
        assertEquals(StationActivity::class.java.name, nextStarted().component!!.className)
        home.findViewById<View>(R.id.home_news_more).performClick()
        assertEquals(NewsActivity::class.java.name, nextStarted().component!!.className)
        home.findViewById<View>(R.id.home_invoices_more).performClick()
        // The invoices link switches to tab 3 in place rather than starting a screen.
        waitUntil { main.pager.currentItem == 3 }
    }

    /** Paying from home asks for the privacy consent first, then, with no card, offers to remember one. */
    @Test
    fun homePayAsksForThePrivacyConsentThenForACard() {
        // Privacy is stored as not approved on the backend user, so paying first asks for consent.
        val user = rule.user("payer@example.com").apply { get("privacy").asJsonObject.addProperty("approved", false) }
        logIn("payer@example.com")
        val home = start<MainActivity>().findViewById<View>(R.id.home_refresh)
        waitUntil(30) { "Pay 24.15 €" in home.texts() }
        home.clickText("Pay 24.15 €")
        shownDialog()!!.findViewById<View>(R.id.gdpr_modal_agree).performClick()
        // Agreeing must both save approval on the backend and close the dialog.
        waitUntil { user["privacy"].asJsonObject["approved"].asBoolean && shownDialog() == null }
        val profile = app.profileState().latest()
        // The next tap must also wait for the app's profile state to show approval, or it would
        // ask again.
        waitUntil { (profile() as? Result2.Success)?.value?.data?.privacy?.approved == true }
        home.clickText("Pay 24.15 €")
        // Without a card, the second tap offers to remember one.
        assertTrue(shownDialog()!!.findViewById<View>(R.id.remember_card_pay) != null)
    }

    /** With a card on file, a home payment opens the gateway once, however many invoices home lists. */
    @Test
    fun homePayWithACardOpensTheGatewayOnce() {
        rule.user("payer@example.com").add("cards", JsonArray().apply { add(json("id" to "card-1", "number" to "**** **** **** 1111")) })
        logIn("payer@example.com")
        val home = start<MainActivity>().findViewById<View>(R.id.home_refresh)
        // Two invoices are listed, while one tap must still start a single gateway page.
        waitUntil(30) { home.texts().containsAll(listOf("Pay 24.15 €", "Invoice 2025000388")) }
        // Called and ignored before the tap, so the later count covers only what the tap opened.
        started()
        home.clickText("Pay 24.15 €")
        // A gateway session exists once the payment has been requested.
        waitUntil { rule.backend.table("gateway").isNotEmpty() }
        // Lets pending starts finish, so a second gateway start would be counted.
        settle()
        assertEquals(1, started().count { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun homeShowsEmptyStates() {
        rule.user()
        logIn()
        // Keeps a copy of the inbox so it can be put back for the refresh.
        val inbox = rule.backend.table("inbox").toMap()
        rule.backend.table("inbox").clear()
        rule.backend.table("news").clear()
        // Location and news are loaded against the emptied tables, so home shows its empty states.
        app.dispatch(StationListAction.ChangeCurrentLocation(GeoLocation(0.0, 0.0)))
        val news = app.news.latest()
        app.dispatch(NewsAction.GetNews(GeoLocation(0.0, 0.0)))
        waitUntil { news() is Result2.Success }
        val home = start<MainActivity>().findViewById<View>(R.id.home_refresh)
        waitUntil(30) { home.texts().containsAll(listOf(app.getString(R.string.home_for_you_empty), app.getString(R.string.home_news_empty))) }
        // This user has no invoices for home, so that section is hidden entirely.
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_invoices_section).visibility)

        // Pulled to refresh, it shows what has come since.
        rule.backend.table("inbox").putAll(inbox)
        // Runs home's pull-to-refresh listener, read by reflection.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(home, "mListener").onRefresh()
        // After the refresh, the restored inbox replaces the empty message.
        waitUntil(30) { app.getString(R.string.home_for_you_empty) !in home.texts() && "Rate a station" in home.texts() }
    }
}
