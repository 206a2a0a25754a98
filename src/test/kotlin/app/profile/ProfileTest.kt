/*
 * Drives the profile tab of the main screen through Robolectric, against the backend that
 * BackendRule starts for each test. Each test first sets up the session, either by registering and
 * logging in a user through loggedUser or by dispatching Start with nobody logged in. It then
 * opens the tab and acts on its views and toolbar menu. started() drains the record of started
 * activities, so a test calls it just before the clicks it checks, leaving only the intents those
 * clicks produced. Outcomes are read from the backend's tables, from toasts and from dialogs.
 */
package app.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.action.UserAction
import app.charging.SessionState
import ui.intro.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.dialogTexts
import testing.shownDialog
import testing.latest
import testing.texts
import testing.waitUntil
import ui.profile.BasicInfoActivity
import ui.registration.RegistrationAndEditActivity
import ui.station.HelpActivity

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Gives each test a fresh backend, so users, cars and sessions written by one test never reach
     * another.
     */
    @get:Rule val rule = BackendRule()

    @Test
    fun loggedProfileShowsNameContactPaymentsCarsLinksAndMenu() {
        // The change runs on the registered user's JSON in the backend before the login, so the
        // profile loaded afterwards already has invoice access and one car.
        rule.loggedUser {
            addProperty("hasInvoiceAccess", true)
            // deepCopy keeps the car added to the user apart from the catalogue entry in the
            // carModels table.
            getAsJsonArray("cars").add(rule.backend.table("carModels")["c1"]!!.deepCopy())
        }
        val main = loadedProfileTab()
        val toolbar = main.findViewById<Toolbar>(R.id.profile_toolbar)
        assertTrue(main.findViewById<View>(R.id.profile_payments).isShown)
        assertEquals(listOf("Example Motors", "City 40"), main.findViewById<View>(R.id.profile_cars).texts())
        // The booleans follow the ids in order: for a logged user, login is hidden while edit,
        // change password and logout are shown.
        assertEquals(listOf(false, true, true, true), listOf(R.id.profile_login, R.id.profile_edit, R.id.profile_change_pass, R.id.profile_logout).map { toolbar.menu.findItem(it).isVisible })

        // Drains the activities started while the tab loaded, so the list checked below holds only
        // the four clicks' intents.
        started()
        main.findViewById<View>(R.id.profile_contact).performClick()
        main.findViewById<View>(R.id.profile_important_links).performClick()
        main.findViewById<View>(R.id.profile_payment_remember_card).performClick()
        main.findViewById<View>(R.id.profile_payment_automatic_payment).performClick()
        // The second intent has no component, so it names no activity class; the other three are
        // matched by class name.
        assertEquals(listOf(HelpActivity::class.java.name, null, "app.ui.profile.RememberedCardActivity", "app.ui.profile.AutomaticPaymentsActivity"),
            started().map { it.component?.className })

        toolbar.menu.performIdentifierAction(R.id.profile_logout, 0)
        waitUntil { started().any { it.component?.className == WelcomeActivity::class.java.name } }
    }

    @Test
    fun unloggedProfileAsksToLogIn() {
        // Subscribing before Start is dispatched means the closure holds whatever session state
        // the dispatch leads to.
        val session = app.observeSession().latest()
        app.dispatch(UserAction.Start)
        waitUntil { session() is SessionState.NotLogged }
        // Uses profileTab rather than loadedProfileTab, because the latter waits for a logged
        // user's name in the title.
        val main = profileTab()
        val toolbar = main.findViewById<Toolbar>(R.id.profile_toolbar)
        waitUntil { toolbar.menu.findItem(R.id.profile_login)?.isVisible == true }
        assertEquals(app.getString(R.string.profile_title), toolbar.title)
        assertFalse(toolbar.menu.findItem(R.id.profile_logout).isVisible)

        started()
        main.findViewById<View>(R.id.profile_premium_button).performClick()
        assertTrue(dialogTexts().contains(app.getString(R.string.unlogged_title)))
        (shownDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { started().any { it.component?.className == WelcomeActivity::class.java.name } }
    }

    @Test
    fun basicInfoOpensTheEditFormWhichSavesTheProfile() {
        rule.loggedUser()
        val main = loadedProfileTab()
        main.findViewById<View>(R.id.profile_basic_info).performClick()
        // open builds the activity from the intent the click recorded, since Robolectric does not
        // start it by itself.
        val info = open<BasicInfoActivity>(startedOf<BasicInfoActivity>())
        assertTrue(info.texts().containsAll(listOf("Jana", "Novak", "driver@example.com", "+421900123456")))

        info.findViewById<Toolbar>(R.id.profile_basic_toolbar).menu.performIdentifierAction(R.id.profile_edit, 0)
        assertTrue(info.isFinishing)
        val form = open<RegistrationAndEditActivity>(startedOf<RegistrationAndEditActivity>())
        val name = form.findViewById<EditText>(R.id.registration_item_name_edittext)
        assertEquals("Jana", name.text.toString())
        name.setText("Eva")
        form.findViewById<View>(R.id.registration_bottom).performClick()
        // Saving goes over the network, so the first name is polled in the users table; the
        // program set at registration must survive the edit.
        waitUntil { rule.backend.table("users")["driver@example.com"]!!["firstName"].asString == "Eva" }
        assertEquals("ECO", rule.backend.table("users")["driver@example.com"]!!["program"].asString)
        waitUntil { dialogTexts().contains(app.getString(R.string.edit_dialog_title)) }
    }

    @Test
    fun deleteAccountAsksThePassword() {
        rule.loggedUser()
        val main = loadedProfileTab()
        main.findViewById<View>(R.id.profile_delete_account).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val ok = dialog.findViewById<View>(R.id.delete_account_ok)
        ok.performClick()
        // An empty password is refused at once with a toast. This is checked without waiting,
        // before anything is sent.
        assertEquals(app.getString(R.string.account_delete_password_required), ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.password_edittext).setText("wrong")
        ok.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.account_delete_wrong_pswd) }
        assertTrue(rule.backend.table("users").containsKey("driver@example.com"))

        started()
        // This is the password user() registers by default, so the deletion succeeds, starts the
        // welcome screen and removes the user row.
        dialog.findViewById<EditText>(R.id.password_edittext).setText("secret12")
        ok.performClick()
        waitUntil { started().any { it.component?.className == WelcomeActivity::class.java.name } }
        assertNull(rule.backend.table("users")["driver@example.com"])
    }
}
