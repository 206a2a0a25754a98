/*
 * Robolectric tests of the registration form in Individual and Company mode. open() reaches the
 * form through the welcome screen's openRegistration, so the form starts with the intent the app
 * builds. pick() does the result round trip for each picker: click the field, take the for-result
 * request, start the picker with its intent, let the test choose, wait for it to finish, feed its
 * result back to the form and idle. submit() drains the started-activity queue first, so started()
 * after it sees only what the submit started; the stored values are then checked in the backend's
 * "users" table.
 */
package ui.registration

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.registration.RegistrationMode
import app.registration.openRegistration
import app.ui.registration.GenderPickerActivity
import app.ui.registration.VehicleTypePickerActivity
import com.google.android.material.textfield.TextInputLayout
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
import testing.BackendRule
import testing.app
import testing.clickText
import ui.intro.dialogMessage
import testing.start
import ui.intro.started
import testing.texts
import testing.user
import testing.waitForText
import testing.waitUntil
import ui.car.AddCarActivity
import ui.intro.WelcomeActivity
import ui.profile.BecamePremiumActivity

/** The registration form in both modes: its pickers, its checks, the submit and the answers. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun individualRegistrationWithItsPickersReachesTheConfirmScreen() {
        // The toolbar title follows the mode given to the form.
        val form = open(RegistrationMode.Individual)
        assertEquals(app.getString(R.string.registration_individual), form.findViewById<androidx.appcompat.widget.Toolbar>(R.id.registration_toolbar).title)
        // fill() always writes the phone and address fields first, then the given ones, so a pair
        // with the same id overrides a default.
        form.fill(R.id.registration_item_name_edittext to "Jana", R.id.registration_item_surname_edittext to "Novak", R.id.registration_item_email_edittext to "jana@example.com")
        form.pick<GenderPickerActivity>(R.id.registration_item_gender_edittext) { window.decorView.clickText(app.getString(R.string.register_gender_female)) }
        form.pick<VehicleTypePickerActivity>(R.id.registration_item_car_type_edittext) { window.decorView.clickText(app.getString(R.string.vehicle_type_bev)) }
        // The car list loads from the backend, so tap() waits for each text before clicking.
        form.pick<AddCarActivity>(R.id.registration_item_car_edittext) {
            tap("Example Motors")
            tap("City 40")
        }
        form.pick<CountryPickerActivity>(R.id.registration_item_country_edittext) { tap("Czechia") }
        form.pickProgram()
        form.findViewById<View>(R.id.registration_item_birthdate_edittext).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 14) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { form.text(R.id.registration_item_birthdate_edittext).isNotEmpty() }
        assertEquals(listOf("Female", "City 40", "Czechia", "14.5.1990"), listOf(R.id.registration_item_gender_edittext, R.id.registration_item_car_edittext, R.id.registration_item_country_edittext, R.id.registration_item_birthdate_edittext).map { form.text(it) })
        form.tick(R.id.terms_checkbox, R.id.gdpr_checkbox)
        form.submit()

        // single() holds because submit() dropped the pickers' starts.
        val after = started().single()
        assertEquals(listOf(AfterRegistrationActivity::class.java.name, "jana@example.com"), listOf(after.component!!.className, after.getStringExtra("USER_EMAIL")))
        val user = rule.backend.table("users")["jana@example.com"]!!
        // The stored row carries the choices as the backend's values: gender FEMALE, vehicle type
        // BEV, the City 40 choice as carID c1, program ECO, and the country inside the address.
        assertEquals(listOf("FEMALE", "BEV", "c1", "ECO", "Czechia"), listOf("gender", "hasElectricVehicle", "carID", "program").map { user[it].asString } + user["address"].asJsonObject["country"].asString)
        assertTrue(user["birthDate"].asString.startsWith("1990-05-14"))
    }

    @Test
    fun companyRegistrationChecksItsFieldsAndShowsTheAnswers() {
        rule.user("taken@example.com")
        val form = open(RegistrationMode.Company)
        assertFalse(form.findViewById<View>(R.id.registration_item_name_textinput).isShown)
        // Nothing is filled yet, not even the phone, so all four company fields report as
        // required, along with the program and terms errors and the terms dialog.
        form.submit()
        for (field in listOf(R.id.registration_item_email_textinput, R.id.registration_item_company_textinput, R.id.registration_item_ico_textinput, R.id.registration_item_phone_textinput))
            assertEquals(app.getString(R.string.registration_basic_required_param), form.findViewById<TextInputLayout>(field).error?.toString())
        assertTrue(form.findViewById<View>(R.id.registration_header_program_error).isShown)
        assertTrue(form.findViewById<View>(R.id.registration_header_terms_error).isShown)
        assertEquals(app.getString(R.string.registration_terms_dialog_message), dialogMessage())
        // The dialog is dismissed so that the next dialogMessage() reads the dialog the next
        // submit shows.
        ShadowDialog.getLatestDialog().dismiss()

        form.fill(R.id.registration_item_company_edittext to "Volt s.r.o.", R.id.registration_item_ico_edittext to "12345678", R.id.registration_item_email_edittext to "taken@example.com")
        form.pickProgram()
        assertFalse(form.findViewById<View>(R.id.registration_header_program_error).isShown)
        assertFalse(form.findViewById<View>(R.id.registration_header_invioce_error).isShown)
        form.submit() // terms unticked: the dialog again, nothing sent
        assertEquals(app.getString(R.string.registration_terms_dialog_message), dialogMessage())
        form.tick(R.id.terms_checkbox)
        assertFalse(form.findViewById<View>(R.id.registration_header_terms_error).isShown)
        // The taken e-mail passes the form's own checks and is refused with the duplicate-e-mail
        // text.
        form.submit()
        form.waitForText(app.getString(R.string.registration_duplicates_email))

        // Only the e-mail changes; fill() rewrites the address defaults with the same values.
        form.fill(R.id.registration_item_email_edittext to "volt@example.com")
        form.submit()
        assertEquals(AfterRegistrationActivity::class.java.name, started().single().component!!.className)
        // The company number typed as ICO is stored under "bid".
        assertEquals("12345678", rule.backend.table("users")["volt@example.com"]!!["bid"].asString)
    }

    private fun open(mode: RegistrationMode): RegistrationAndEditActivity {
        // openRegistration starts the form from the welcome screen's content view, and the form is
        // built from the intent that was started.
        start<WelcomeActivity>().findViewById<View>(android.R.id.content).openRegistration(type = mode)
        return start(started().single())
    }

    private fun Activity.fill(vararg fields: Pair<Int, String>) {
        val address = listOf(R.id.registration_item_phone_edittext to "+421900123456", R.id.registration_item_street_edittext to "Main",
            R.id.registration_item_street_number_edittext to "1", R.id.registration_item_zip_edittext to "81101", R.id.registration_item_town_edittext to "Bratislava")
        (address + fields).forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
    }

    private fun Activity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun Activity.tick(vararg boxes: Int) = boxes.forEach { findViewById<CheckBox>(it).performClick() }
    private fun Activity.submit() {
        // Pops every started intent until the queue is empty.
        while (shadowOf(app).nextStartedActivity != null) Unit // the pickers' starts are done with
        findViewById<View>(R.id.registration_bottom).performClick()
    }
    private fun Activity.tap(text: String) {
        // The texts may arrive from the network, and clickText fails at once when the text isn't
        // shown.
        waitUntil { texts().contains(text) }
        clickText(text)
    }

    private fun RegistrationAndEditActivity.pickProgram() = pick<BecamePremiumActivity>(R.id.registration_program) {
        // The program choices take clicks only after they are set up, so the click waits for a
        // listener on R.id.eco.
        waitUntil { findViewById<View>(R.id.eco).hasOnClickListeners() }
        findViewById<View>(R.id.eco).performClick()
        findViewById<View>(R.id.became_premium).performClick()
    }

    /** Opens the picker the field opens, lets [choose] pick in it, and hands its answer back to the form. */
    private inline fun <reified P : Activity> RegistrationAndEditActivity.pick(field: Int, choose: P.() -> Unit) {
        findViewById<View>(field).performClick()
        // The request is kept because receiveResult matches the result to the intent that asked
        // for it.
        val request = shadowOf(this).nextStartedActivityForResult
        val picker = start<P>(request.intent)
        picker.choose()
        // pick() can't hand back a result before the picker has set it and finished.
        waitUntil { picker.isFinishing }
        shadowOf(this).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Lets the form apply the result on the main looper before the next step reads its fields.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
