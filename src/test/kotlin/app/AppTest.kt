/*
 * Drives the whole App through dispatch and its observers against the backend that BackendRule
 * serves. One test checks that a profile edit reaches the backend's users table. The other checks
 * that a second App, attached to the same base context, restores the stored session. Each test
 * seeds the user and logs in first.
 */
package app

import android.content.Context
import app.action.UserAction
import app.charging.DeliveryMethod
import app.charging.SessionState
import app.http.Result2
import core.Address
import core.RegisterUser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.BackendRule
import testing.app
import testing.latest
import testing.logIn
import testing.user
import testing.waitUntil

/** The App as the program joins it: its store and loop against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = BackendRule()

    /**
     * Set before each test from the first App's observer, so a call returns that App's latest
     * session, used to compare against the restored one.
     */
    private lateinit var session: () -> SessionState?

    @org.junit.Before
    fun watchSession() {
        session = app.observeSession().latest()
    }

    @Test
    fun profileUpdateReachesTheBackend() {
        rule.user()
        logIn()
        val profile = app.profileState().latest()
        // Waiting for the loaded name first means the later wait for "Eva" cannot pass on a
        // profile that was never loaded.
        waitUntil { (profile() as? Result2.Success)?.value?.data?.firstName == "Jana" }
        app.dispatch(UserAction.EditProfile(register("Eva")))
        waitUntil { (profile() as? Result2.Success)?.value?.data?.firstName == "Eva" }
        assertEquals("Eva", rule.backend.table("users")["driver@example.com"]!!["firstName"].asString)
    }

    @Test
    fun aNewAppRestoresTheStoredSession() {
        rule.user()
        logIn()
        // The second App is only built once the session key is written, so it has something to
        // restore.
        waitUntil { app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE).contains("SESSION_5") }
        val next = TestApp()
        // Calls Application.attach by reflection to give the new App the base context the system
        // would give it, before onCreate runs.
        android.app.Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(next, app.baseContext)
        next.onCreate()
        val restored = next.observeSession().latest()
        waitUntil { restored() is SessionState.Logged }
        assertEquals(session(), restored())
    }

    /**
     * Only the first name varies, so the edit changes exactly that field of the stored user.
     */
    private fun register(firstName: String) = RegisterUser(
        firstName, "Novak", Address("81101", "Slovakia", "SK", "Bratislava", "1", "Main"), null, "+421900123456", null,
        bid = null, vat = null, taxID = null, license = null, invoice = DeliveryMethod.EMAIL, program = "ECO",
        email = "driver@example.com", birthdate = null, hasElectricVehicle = "true", carID = null, newsletterConsent = null,
        marketingConsent = null, termsAndConditions = true, privacyPolicy = true, gender = null
    )
}
