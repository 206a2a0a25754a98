/*
 * Robolectric test of the screen that follows registration: it shows the e-mail, rejects a login
 * with no password and, with the right one, opens the main screen flagged FIRST_LOGIN with
 * AddCarActivity over it.
 */
package ui.registration

import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.start
import ui.intro.started
import testing.texts
import testing.user
import testing.waitForText

/** After registration: confirm the e-mail, then the first login with the mailed password. */
@RunWith(RobolectricTestRunner::class)
class AfterRegistrationTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun theFirstLoginOpensTheMainScreenAndAddingACar() {
        // user() sets firstLogin to false, so it is set back to true afterwards to make this the
        // user's first login.
        rule.user().addProperty("firstLogin", true)
        val screen = start<AfterRegistrationActivity>(Intent(app, AfterRegistrationActivity::class.java).putExtra("USER_EMAIL", "driver@example.com"))
        assertTrue(screen.texts().contains("driver@example.com"))
        screen.findViewById<View>(R.id.registrationLogin).performClick()
        // The missing-password message may come as a snackbar, which waitForText also finds.
        screen.waitForText(app.getString(R.string.registration_name_password_missing))

        // The password user() gives by default.
        screen.findViewById<EditText>(R.id.passwordEdittext).setText("secret12")
        screen.findViewById<View>(R.id.registrationLogin).performClick()
        // Taking two intents apart requires at least two starts; started() waits for the first.
        val (main, addCar) = started()
        assertEquals(listOf("ui.MainActivity", true), listOf(main.component!!.className, main.getBooleanExtra("FIRST_LOGIN", false)))
        assertEquals("ui.car.AddCarActivity", addCar.component!!.className)
    }
}
