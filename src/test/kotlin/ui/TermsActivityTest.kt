/*
 * Tests the terms and privacy screen that the profile tab opens when the published document
 * versions are newer than those the logged user answered. open registers the user if needed,
 * raises the versions, logs in and calls asked. asked waits for the profile tab to start
 * TermsActivity and builds the screen from that intent. After the answers, stays opens the tab
 * again and checks for two seconds that the terms screen is not started anew. The answers are read
 * back from the user row in the backend.
 */
package ui

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.http.Request
import app.profile.profileTab
import app.profile.settle
import app.profile.started as startedSoFar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.zse.drive.R
import java.util.concurrent.CountDownLatch
import testing.BackendRule
import testing.app
import ui.intro.dialogMessage
import testing.logIn
import testing.start
import ui.intro.started
import testing.shownDialog
import testing.user
import testing.waitUntil

/** The terms and privacy screen of a logged-in user who has not answered their current versions. */
@RunWith(RobolectricTestRunner::class)
class TermsActivityTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun anIndividualAcceptsTheTermsAndDeclinesThePrivacyPolicy() {
        val terms = open()
        assertTrue(terms.findViewById<View>(R.id.terms_gdpr).isShown)
        // Leaving without answering is held back by a dialog.
        terms.onBackPressed()
        waitUntil { shownDialog() != null }
        assertEquals(app.getString(R.string.terms_answer_dialog_message), dialogMessage())

        terms.findViewById<CheckBox>(R.id.terms_checkbox).performClick()
        terms.findViewById<View>(R.id.terms_next_btn).performClick()
        // Only the terms box is ticked, so next first asks about the unticked privacy policy.
        assertEquals(app.getString(R.string.terms_uncheck_message), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The dialog was dismissed with its negative button, so next raises it again; this time
        // its positive button accepts the terms without the privacy policy.
        terms.findViewById<View>(R.id.terms_next_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertEquals("ui.MainActivity", started().single().component!!.className)
        val user = rule.backend.table("users")["driver@example.com"]!!
        // The declined privacy policy is stored as not approved rather than left unanswered.
        assertEquals(listOf(true, false), listOf("terms", "privacy").map { user[it].asJsonObject["approved"].asBoolean })
        stays()
        // Newer terms ask again, and the declined privacy policy can be ticked then.
        rule.backend.table("documents")["terms"]!!.addProperty("versionIndividual", 3)
        assertFalse(asked().findViewById<CheckBox>(R.id.privacy_checkbox).isChecked)
    }

    @Test
    fun theAnswersHoldWhileTheProfileReloads() {
        val terms = open()
        val reply = CountDownLatch(1)
        val http = app.http
        // Wraps the app's http function, passing every request on to the previous one. The profile
        // request is held on the latch until the test releases it.
        app.http = { if (it is Request.GetRequest && it.url.encodedPath.endsWith("v4.3/me")) reply.await(); http(it) }
        listOf(R.id.terms_checkbox, R.id.privacy_checkbox).forEach { terms.findViewById<CheckBox>(it).performClick() }
        terms.findViewById<View>(R.id.terms_next_btn).performClick()
        assertEquals("ui.MainActivity", started().single().component!!.className)
        // The terms screen must not come back while the profile reply is still held.
        stays()
        // Releases the held request, so its thread does not stay blocked past the test.
        reply.countDown()
    }

    @Test
    fun aCompanyAcceptsTheLegalTerms() {
        // Without a first name the user is taken as a company, whose screen shows no privacy
        // section.
        rule.user().remove("firstName")
        val terms = open()
        assertFalse(terms.findViewById<View>(R.id.terms_gdpr).isShown)
        terms.findViewById<CheckBox>(R.id.terms_checkbox).performClick()
        terms.findViewById<View>(R.id.terms_next_btn).performClick()
        assertEquals("ui.MainActivity", started().single().component!!.className)
        assertTrue(rule.backend.table("users")["driver@example.com"]!!["terms"].asJsonObject["approved"].asBoolean)
        stays()
    }

    /** The answered documents aren't asked for again: the profile tab, opened anew, doesn't open the terms screen. */
    private fun stays() {
        profileTab()
        settle(2)
        // Uses app.profile's started under another name, because started in this file refers to
        // the ui.intro import.
        assertTrue(startedSoFar().none { it.component?.className == TermsActivity::class.java.name })
    }

    /** Publishes newer terms and privacy policy; the profile tab of the logged-in user then opens the terms screen. */
    private fun open(): TermsActivity {
        // Registers the default user only when the table lacks it, so a test may register and
        // change the user first.
        rule.backend.table("users")["driver@example.com"] ?: rule.user()
        // Sets to 2 only the version fields a document already has; missing fields are not added.
        rule.backend.table("documents").values.forEach { document -> listOf("version", "versionLegal", "versionIndividual").forEach { if (document.has(it)) document.addProperty(it, 2) } }
        logIn()
        return asked()
    }

    /** The terms screen that the profile tab opens. */
    private fun asked(): TermsActivity {
        val main = profileTab()
        // peek leaves the intent queued, so nextStartedActivity below can still take it.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == TermsActivity::class.java.name }
        val terms = start<TermsActivity>(shadowOf(app).nextStartedActivity)
        // Its intent clears the task, so the main screen goes, as Android does.
        main.windowManager.removeViewImmediate(main.window.decorView)
        // Drops anything else that was started, so stays sees only later starts.
        shadowOf(app).clearNextStartedActivities()
        waitUntil { terms.findViewById<View>(R.id.terms_scroll).isShown }
        return terms
    }
}
