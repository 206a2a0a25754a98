/*
 * Robolectric tests for adding a car from the catalog, picking one for the registration form, the
 * manual car form and the car detail's delete, each run against the backend that BackendRule
 * starts for the test. The screens load over the network on real time, so every step that needs
 * loaded content waits with waitUntil before it clicks. Most tests first register a user and log
 * in with rule.user() and then logIn(), in that order, because the outcome is checked in that
 * user's "cars" array in the backend's "users" table, read through cars().
 */
package ui.car

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.gson
import app.charging.SessionState
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.latest
import testing.dialogTexts
import testing.logIn
import testing.nextStarted
import testing.start
import testing.clickText
import testing.texts
import testing.user
import testing.waitUntil
import ui.registration.RegistrationAndEditActivity
import ui.station.pressDialog
import app.registration.RegistrationMode
import app.registration.RegistrationJson

@RunWith(RobolectricTestRunner::class)
class CarTest {
    @get:Rule val rule = BackendRule()

    /**
     * Reads the cars of the user rule.user() registers under its default e-mail; it fails with a
     * null assertion before that user exists. The last test adds to this array directly to give
     * the user a car before login.
     */
    private fun cars() = rule.backend.table("users")["driver@example.com"]!!.getAsJsonArray("cars")

    @Test
    fun aCarIsAddedFromManufacturerAndModel() {
        rule.user()
        logIn()
        val activity = start<AddCarActivity>()
        // clickText fails at once when the text isn't shown, so the manufacturer list must have
        // loaded first.
        waitUntil { "Example Motors" in activity.texts() }
        activity.clickText("Example Motors")
        waitUntil { "Tourer 77" in activity.texts() }
        activity.clickText("Tourer 77")
        // Success is seen as the activity finishing; the toast and the stored car are only checked
        // after that.
        waitUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.add_car_success), ShadowToast.getTextOfLatestToast())
        // Only the first car is checked, so the test relies on the user having no cars before.
        assertEquals("c2", cars()[0].asJsonObject["id"].asString)
    }

    @Test
    fun inPickModeTheCarGoesBackToTheRegistration() {
        // The form is opened in Individual mode with its type as RegistrationJson, and no user is
        // logged in here.
        val form = Intent(app, RegistrationAndEditActivity::class.java).putExtra("OPEN_REGISTRATION_TYPE", gson.toJson(RegistrationJson(RegistrationMode.Individual)))
        val registration = start<RegistrationAndEditActivity>(form)
        registration.findViewById<View>(R.id.registration_item_car_edittext).performClick()
        // The car field starts the picker for a result, and the picker is built from that
        // request's intent, so it runs in pick mode, where the manual-add action is absent.
        val request = shadowOf(registration).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AddCarActivity::class.java, request.intent).setup().get()
        waitUntil { "Sample Cars" in picker.texts() }
        assertFalse(app.getString(R.string.add_car_manually_action) in picker.texts())
        picker.clickText("Sample Cars")
        waitUntil { "Compact 24" in picker.texts() }
        picker.clickText("Compact 24")

        // Checked without waiting: in pick mode the choice finishes the picker during the click.
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Robolectric doesn't deliver results by itself; this hands the picker's result intent to
        // the form's onActivityResult, which fills the car field.
        shadowOf(registration).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitUntil { registration.findViewById<TextView>(R.id.registration_item_car_edittext).text.toString() == "Compact 24" }
    }

    @Test
    fun theManualFormChecksItsFieldsAndSendsItsNumbers() {
        rule.user()
        logIn()
        val list = start<AddCarActivity>()
        waitUntil { "Demo Vehicles" in list.texts() }
        list.clickText(app.getString(R.string.add_car_manually_action))
        // The list started the manual form, and nextStarted() gives its intent to build it with.
        val activity = Robolectric.buildActivity(AddCarManually::class.java, nextStarted()).setup().get()
        // The connector choices come from the backend, so the form is usable once "CCS" shows.
        waitUntil { "CCS" in activity.texts() }

        // An empty submit must mark manufacturer, model and the connectors as missing and send
        // nothing.
        activity.findViewById<View>(R.id.add_car).performClick()
        val required = app.getString(R.string.registration_basic_required_param)
        assertEquals(required, activity.findViewById<TextInputLayout>(R.id.manufacturer_layout).error)
        assertEquals(required, activity.findViewById<TextInputLayout>(R.id.model_layout).error)
        assertTrue(activity.findViewById<View>(R.id.connectors_error).isShown)

        // Capacity is typed with a decimal comma; the assertions below expect no capacity to be
        // stored, while "300" arrives as range 300.0.
        mapOf(R.id.manufacturer_edit to "Own", R.id.model_edit to "Special", R.id.capacity_edit to "12,5", R.id.range_edit to "300")
            .forEach { (id, text) -> activity.findViewById<TextView>(id).text = text }
        activity.clickText("CCS")
        activity.findViewById<View>(R.id.add_car).performClick()
        waitUntil { activity.isFinishing }
        val car = cars()[0].asJsonObject
        assertEquals("Special", car["name"].asString)
        assertFalse(car.has("capacity") && !car["capacity"].isJsonNull)
        assertEquals(300.0, car["range"].asDouble, 0.0)
        assertEquals("CCS", car["connectorTypes"].asJsonArray[0].asJsonObject["id"].asString)
    }

    @Test
    fun theDetailShowsTheCarAndDeletesItOnConfirmation() {
        rule.user()
        // A deep copy of model c1 goes into the user's cars, so the user's array holds its own
        // object and the model row stays as it was.
        cars().add(rule.backend.table("carModels")["c1"]!!.deepCopy())
        logIn()
        // A fresh subscription; wait until it has delivered the Logged state before reading the
        // car from it.
        val session = app.observeSession().latest()
        waitUntil { session() is SessionState.Logged }
        val car = (session() as SessionState.Logged).user.cars.first()
        val activity = start<CarDetailActivity>(Intent(app, CarDetailActivity::class.java).putExtra("CAR_DETAIL", gson.toJson(car)))
        assertTrue(activity.texts().containsAll(listOf("Example Motors", "City 40", "Type 2", "CCS")))

        // Runs the delete menu item directly; it must open the remove dialog before anything is
        // deleted.
        activity.findViewById<Toolbar>(R.id.carDetailToolbar).menu.performIdentifierAction(R.id.car_delete, 0)
        assertTrue(dialogTexts().contains(app.getString(R.string.profile_remove_title)))
        pressDialog()
        // Deletion goes over the network, so both the backend change and the finish are waited
        // for.
        waitUntil { cars().isEmpty }
        waitUntil { activity.isFinishing }
    }
}
