package app.profile

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.semantics.SemanticsProperties
import app.charging.getLastPayment
import app.http.Result2
import app.news.Screen
import app.ui.profile.AutomaticPaymentsActivity
import app.ui.profile.RememberedCardActivity
import app.ui2.getDefaultPreferences
import backend.json
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.latest
import testing.start
import testing.waitUntil
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    @get:Rule val rule = BackendRule()

    private val user get() = rule.backend.table("users")["driver@example.com"]!!
    private val cards get() = user.getAsJsonArray("cards").size()

    /** The pages the app opened in the browser since the last call. */
    private fun browsed() = started().filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }

    @Test
    fun automaticPaymentsAddACardThenToggle() {
        rule.loggedUser()
        val profile = app.profileState().latest()
        fun fetchedAt() = (profile() as? Result2.Success)?.value?.fetchedAt?.millis ?: 0
        waitUntil { fetchedAt() > 0 }
        val loggedIn = fetchedAt()
        val screen = start<AutomaticPaymentsActivity>()
        val addCard = app.getString(R.string.automatic_payments_add_card)
        // The screen refreshes the profile; while that runs, the app skips the update after a new card.
        waitUntil { addCard in screen.composeTexts() && fetchedAt() > loggedIn }
        started()
        screen.clickNode(addCard)
        // The card is saved at the gateway's page, which the app opens once; the link back opens the profile tab.
        waitUntil { rule.backend.table("gateway").isNotEmpty() }
        settle()
        val page = browsed().single()
        assertEquals(rule.backend.baseUrl + "gateway/card/" + rule.backend.table("gateway").keys.single(), page)
        URL(page).readText()
        profileTab()
        waitUntil { screen.switch() != null && addCard !in screen.composeTexts() }
        assertEquals(1, cards)
        // The gateway comes back through the launcher, which opens the screen that was visited last.
        assertEquals(Screen.AUTOMATIC_PAYMENT, app.getDefaultPreferences().getLastPayment()?.screen)

        assertEquals(ToggleableState.Off, screen.switch()!!.config[SemanticsProperties.ToggleableState])
        val beforeToggle = fetchedAt()
        val payments = app.automaticPayment().latest()
        screen.switch()!!.click()
        // The switch shows the tap at once.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ToggleableState.On, screen.switch()!!.config[SemanticsProperties.ToggleableState])
        waitUntil { user["paysDirectDebitPayments"]?.asBoolean == true }
        // Once the request is done and the profile comes back, the switch shows the saved value, and a tap turns it off.
        waitUntil { payments() == Result2.Idle && fetchedAt() > beforeToggle && screen.switch()!!.config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        screen.switch()!!.click()
        waitUntil { user["paysDirectDebitPayments"]?.asBoolean == false }
        // A later visit doesn't open the card gateway again.
        start<AutomaticPaymentsActivity>()
        settle()
        assertEquals(emptyList<String>(), browsed())
    }

    @Test
    fun withoutConsentTheCardRequiredDialogShows() {
        rule.loggedUser { get("privacy").asJsonObject.addProperty("approved", false) }
        val screen = start<AutomaticPaymentsActivity>()
        val addCard = app.getString(R.string.automatic_payments_add_card)
        waitUntil { addCard in screen.composeTexts() }
        screen.clickNode(addCard)
        waitUntil { app.getString(R.string.card_required_title) in screen.composeTexts() }
        assertEquals(0, cards)
        screen.clickNode(app.getString(R.string.payment_close_modal))
        waitUntil { app.getString(R.string.card_required_title) !in screen.composeTexts() }
    }

    @Test
    fun theRememberedCardShowsAndIsRemoved() {
        rule.loggedUser { add("cards", JsonArray().apply { add(json("id" to "card-1", "number" to "**** **** **** 1111")) }) }
        val screen = start<RememberedCardActivity>(Intent(app, RememberedCardActivity::class.java).putExtra("java.lang.Boolean", "null"))
        waitUntil { "1111" in screen.composeTexts() }
        screen.clickNode(app.getString(R.string.remembered_card_remove).uppercase())
        waitUntil { app.getString(R.string.remembered_card_remove_text) in screen.composeTexts() }
        screen.clickNode(app.getString(R.string.payment_ok_modal).uppercase())
        val addNew = app.getString(R.string.remembered_card_add_new_card)
        waitUntil { addNew in screen.composeTexts() }
        assertEquals(0, cards)

        started()
        screen.clickNode(addNew)
        // Saved at the gateway's page, opened once; the link back opens this screen again.
        waitUntil { rule.backend.table("gateway").isNotEmpty() }
        settle()
        URL(browsed().single()).readText()
        val back = start<RememberedCardActivity>(Intent(app, RememberedCardActivity::class.java).putExtra("java.lang.Boolean", "true"))
        waitUntil { "1111" in back.composeTexts() }
    }
}
