/*
 * Tests the program picker, BecamePremiumActivity, as reached from the profile tab's premium
 * button, the registration form and the new RFID card form. The picker shows a check mark on the
 * selected card and moves it to the card clicked; pressing became_premium finishes it. When a form
 * opened the picker, pick acts as Android does: it opens the recorded intent and hands the
 * finished picker's result code and intent back to the form. Results are checked on the backend's
 * tables, on the programType property and on the forms' texts.
 */
package app.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.dialogTexts
import testing.texts
import testing.waitUntil
import app.charging.ProgramType
import app.charging.programLabel
import app.registration.programType
import app.ui.profile.NewRFIDActivity
import testing.start
import ui.intro.WelcomeActivity
import ui.profile.BecamePremiumActivity
import ui.registration.RegistrationAndEditActivity

@RunWith(RobolectricTestRunner::class)
class ProgramsTest {
    @get:Rule val rule = BackendRule()

    /**
     * The picker counts as loaded once its success view is shown.
     */
    private fun BecamePremiumActivity.loaded() = also { waitUntil { findViewById<View>(R.id.program_success).isShown } }

    /**
     * A card counts as selected when its premium_check image is shown.
     */
    private fun BecamePremiumActivity.checked(card: Int) = findViewById<View>(card).findViewById<ImageView>(R.id.premium_check).isShown

    /** Picks a program in the picker the form opened, and hands the result back to the form. */
    private fun Activity.pick(card: Int) {
        // startedOf drains the record of started activities, so it must run after the form has
        // started the picker; anything started earlier is dropped.
        val request = startedOf<BecamePremiumActivity>()
        val picker = open<BecamePremiumActivity>(request).loaded()
        picker.findViewById<View>(card).performClick()
        picker.findViewById<View>(R.id.became_premium).performClick()
        assertTrue(picker.isFinishing)
        // receiveResult delivers the picker's result to this activity under the same request
        // intent, as Android's onActivityResult call would.
        shadowOf(this).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun theProfileRequestsAnotherProgram() {
        rule.loggedUser()
        val main = loadedProfileTab()
        main.findViewById<View>(R.id.profile_premium_button).performClick()
        val programs = open<BecamePremiumActivity>(startedOf<BecamePremiumActivity>()).loaded()
        // The user registered with ECO, so only the eco card starts checked; after the click, only
        // flat is checked.
        assertEquals(listOf(true, false, false), listOf(R.id.eco, R.id.partner, R.id.flat).map { programs.checked(it) })
        assertTrue(programs.findViewById<View>(R.id.flat).texts().contains("49 € per month"))

        programs.findViewById<View>(R.id.flat).performClick()
        assertEquals(listOf(false, false, true), listOf(R.id.eco, R.id.partner, R.id.flat).map { programs.checked(it) })
        programs.findViewById<View>(R.id.became_premium).performClick()
        waitUntil { programs.isFinishing }
        assertEquals(app.getString(R.string.became_premium_sent), ShadowToast.getTextOfLatestToast())
        // The requested program is stored as a pending program on the user.
        assertEquals("FLAT", rule.backend.table("users")["driver@example.com"]!!["pendingProgram"].asString)
    }

    @Test
    fun theRegistrationFormPicksAProgram() {
        val welcome = start<WelcomeActivity>()
        started()
        welcome.findViewById<View>(R.id.terms_individual).performClick()
        // Advances the main looper's virtual clock by 300 ms, so work the welcome screen posted
        // with a delay runs before the form's intent is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        val form = open<RegistrationAndEditActivity>(startedOf<RegistrationAndEditActivity>())
        form.findViewById<View>(R.id.registration_program).performClick()
        form.pick(R.id.partner)
        // Picking the partner card sets the programType property to ProgramType.ParkingKind.
        waitUntil { programType == ProgramType.ParkingKind }
        assertTrue(form.findViewById<TextView>(R.id.programTypeTxt).text.contains(ProgramType.ParkingKind.programLabel(app)))
    }

    @Test
    fun aNewRfidCardForAnEmailAndProgram() {
        rule.loggedUser()
        val main = loadedProfileTab()
        main.findViewById<View>(R.id.profile_new_rfid_button).performClick()
        val form = open<NewRFIDActivity>(startedOf<NewRFIDActivity>())
        val email = form.findViewById<EditText>(R.id.new_rfid_email_edittext)
        val submit = form.findViewById<View>(R.id.new_rfid_program_submit)

        email.setText("not an e-mail")
        submit.performClick()
        // With a malformed e-mail and no program picked, a single submit shows both errors
        // together.
        assertEquals(app.getString(R.string.new_rfid_invalid_email), form.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.new_rfid_email_textinput).error)
        assertTrue(form.findViewById<View>(R.id.new_rfid_program_title_error).isShown)

        started()
        form.findViewById<View>(R.id.new_rfid_program).performClick()
        form.pick(R.id.eco)
        waitUntil { !form.findViewById<View>(R.id.new_rfid_program_title_error).isShown }

        email.setText("driver@example.com")
        submit.performClick()
        // An e-mail that is already registered is refused, and the message shows on the form.
        waitUntil { form.texts().contains(app.getString(R.string.new_rfid_duplicate_email)) }

        email.setText("friend@example.com")
        submit.performClick()
        waitUntil { dialogTexts().contains(app.getString(R.string.new_rfid_success_title)) }
        // single() also asserts that exactly one card was recorded, the one for the new e-mail.
        assertEquals("ECO", rule.backend.table("rfids").values.single()["program"].asString)
    }
}
