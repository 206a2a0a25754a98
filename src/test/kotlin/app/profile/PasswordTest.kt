/*
 * Tests ChangePasswordActivity for the backend's test user. submit fills the three fields and taps
 * the reset button, and error reads the message a TextInputLayout shows. Field errors are asserted
 * right after the tap, while the mismatch and the refused old password are waited for in the
 * screen texts. The stored password is read back from the backend's users table.
 */
package app.profile

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.texts
import testing.waitUntil
import ui.profile.ChangePasswordActivity

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    @get:Rule val rule = BackendRule()

    private lateinit var screen: ChangePasswordActivity

    /**
     * All three fields are filled before the click, so the button reads the values of this call.
     */
    private fun submit(old: String, new: String, repeat: String) {
        screen.findViewById<EditText>(R.id.resetpass_old_pass_edit).setText(old)
        screen.findViewById<EditText>(R.id.resetpass_new_pass_edit).setText(new)
        screen.findViewById<EditText>(R.id.resetpass_new_pass_repeat_edit).setText(repeat)
        screen.findViewById<View>(R.id.resetpass_reset).performClick()
    }

    /**
     * Null when the layout shows no error.
     */
    private fun error(layout: Int) = screen.findViewById<TextInputLayout>(layout).error?.toString()

    @Test
    fun changePasswordFromTheProfileMenu() {
        rule.loggedUser()
        val main = loadedProfileTab()
        val toolbar = main.findViewById<Toolbar>(R.id.profile_toolbar)
        // performIdentifierAction runs the menu item as a tap on it would.
        toolbar.menu.performIdentifierAction(R.id.profile_change_pass, 0)
        screen = open(startedOf<ChangePasswordActivity>())
        submit("secret12", "a much longer one", "a much longer one")
        // The screen finishes only after the request succeeds, hence the wait.
        waitUntil { screen.isFinishing }
        assertEquals(app.getString(R.string.change_pass_success), ShadowToast.getTextOfLatestToast())
        // The backend's user row now holds the new password.
        assertEquals("a much longer one", rule.backend.table("users")["driver@example.com"]!!["password"].asString)
    }

    @Test
    fun passwordChecksLengthMatchAndTheOldPassword() {
        rule.loggedUser()
        screen = open(android.content.Intent(app, ChangePasswordActivity::class.java))
        val short = app.getString(R.string.new_pass_validate_error)
        val required = app.getString(R.string.registration_basic_required_param)

        // The old and repeat fields are empty and the new one has 11 characters, so both blanks
        // are flagged as required and the new one as too short.
        submit("", "eleven char", "")
        assertEquals(listOf(required, short, required), listOf(error(R.id.resetpass_old_pass_layout), error(R.id.resetpass_new_pass_layout), error(R.id.resetpass_new_pass_repeat_layout)))

        // "twelve chars" has 12 characters and passes the length check, so only the mismatch is
        // reported.
        submit("secret12", "twelve chars", "twelve charz")
        waitUntil { screen.texts().contains(app.getString(R.string.change_pass_not_match)) }
        assertNull(error(R.id.resetpass_new_pass_layout))

        // A wrong old password passes the local checks, but the backend refuses it and keeps the
        // old one.
        submit("wrong", "twelve chars", "twelve chars")
        waitUntil { screen.texts().contains(app.getString(R.string.error_change_pass)) }
        assertFalse(screen.isFinishing)
        assertEquals("secret12", rule.backend.table("users")["driver@example.com"]!!["password"].asString)
    }
}
