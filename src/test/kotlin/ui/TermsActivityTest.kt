package ui

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.charging.SessionState
import app.data.prefs.startTerms
import backend.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import ui.intro.dialogMessage
import testing.latest
import testing.logIn
import testing.start
import ui.intro.started
import testing.shownDialog
import testing.user
import testing.waitUntil
import ui.intro.WelcomeActivity

/** The terms and privacy screen of a logged-in user who has not accepted them. */
@RunWith(RobolectricTestRunner::class)
class TermsActivityTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun anIndividualAcceptsTheTermsAndThePrivacyPolicy() {
        val terms = open(privacy = false)
        assertTrue(terms.findViewById<View>(R.id.terms_gdpr).isShown)
        terms.onBackPressed()
        waitUntil { shownDialog() != null }
        assertEquals(app.getString(R.string.terms_answer_dialog_message), dialogMessage())

        terms.findViewById<CheckBox>(R.id.terms_checkbox).performClick()
        terms.findViewById<View>(R.id.terms_next_btn).performClick()
        assertEquals(app.getString(R.string.terms_uncheck_message), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        terms.findViewById<CheckBox>(R.id.privacy_checkbox).performClick()
        terms.findViewById<View>(R.id.terms_next_btn).performClick()

        assertEquals("ui.MainActivity", started().single().component!!.className)
        val user = rule.backend.table("users")["driver@example.com"]!!
        assertEquals(listOf(true, true), listOf("terms", "privacy").map { user[it].asJsonObject["approved"].asBoolean })
    }

    @Test
    fun aCompanyAcceptsTheLegalTerms() {
        rule.user().remove("firstName")
        val terms = open(privacy = true)
        assertFalse(terms.findViewById<View>(R.id.terms_gdpr).isShown)
        terms.findViewById<CheckBox>(R.id.terms_checkbox).performClick()
        terms.findViewById<View>(R.id.terms_next_btn).performClick()
        assertEquals("ui.MainActivity", started().single().component!!.className)
        assertTrue(rule.backend.table("users")["driver@example.com"]!!["terms"].asJsonObject["approved"].asBoolean)
    }

    @Test
    fun theMenuLogsOut() {
        val terms = open(privacy = false)
        terms.findViewById<Toolbar>(R.id.terms_toolbar).menu.performIdentifierAction(R.id.auth_logout, 0)
        assertEquals("ui.intro.StartActivity", started().single().component!!.className)
        val session = app.observeSession().latest()
        waitUntil { session() == SessionState.EmptyState }
    }

    /** Opens the screen as the profile does for a user whose terms (and privacy policy, unless [privacy]) wait for an answer. */
    private fun open(privacy: Boolean): TermsActivity {
        val user = rule.backend.table("users")["driver@example.com"] ?: rule.user()
        user.add("terms", json("version" to 1, "seen" to true, "approved" to false))
        user.add("privacy", json("version" to 1, "seen" to true, "approved" to privacy))
        logIn()
        start<WelcomeActivity>().findViewById<View>(android.R.id.content).startTerms(isLogged = true, isMustAnswer = true, isPrivacy = privacy, isTerms = false)
        val terms = start<TermsActivity>(started().single())
        waitUntil { terms.findViewById<View>(R.id.terms_scroll).isShown }
        return terms
    }
}
