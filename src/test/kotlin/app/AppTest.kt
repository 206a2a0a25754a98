package app

import android.content.Context
import app.action.Action2
import app.base.gson
import app.charging.BearerToken
import app.charging.ChargingState
import app.charging.ChargingStatusWrapper
import app.charging.DeliveryMethod
import app.charging.EvseId
import app.charging.LoginType
import app.charging.SessionState
import app.charging.SessionWrapper
import app.charging.StationId
import app.charging.ProviderType
import app.charging.Address2
import app.charging.GeoLocation
import app.charging.ValidateStationDetail
import app.http.Result2
import core.Address
import core.RegisterUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    private lateinit var session: () -> SessionState?

    @org.junit.Before
    fun watchSession() {
        session = app.observeSession().latest()
    }

    @Test
    fun guestStartRegistersTheDevice() {
        app.sendError(Action2.Start)
        waitUntil { session() is SessionState.NotLogged }
        assertEquals(1, rule.backend.table("devices").size)
    }

    @Test
    fun registeredUserLogsInAndWrongPasswordIsRefused() {
        rule.user()
        val login = app.loginState().latest()
        app.sendError(Action2.Login(LoginType.CustomSignIn("driver@example.com", "wrong")))
        waitUntil { login() is Result2.Failure }
        assertEquals(SessionState.EmptyState, session())

        logIn()
        assertEquals("driver@example.com", (session() as SessionState.Logged).user.email)
    }

    @Test
    fun profileUpdateReachesTheBackendAndLogoutResets() {
        rule.user()
        logIn()
        val profile = app.profileState().latest()
        waitUntil { (profile() as? Result2.Success)?.value?.data?.firstName == "Jana" }
        app.sendError(Action2.EditProfile(register("Eva")))
        waitUntil { (profile() as? Result2.Success)?.value?.data?.firstName == "Eva" }
        assertEquals("Eva", rule.backend.table("users")["driver@example.com"]!!["firstName"].asString)

        app.sendError(Action2.Init)
        waitUntil { session() == SessionState.EmptyState }
        assertEquals(Result2.Idle, profile())
    }

    @Test
    fun aNewAppRestoresTheStoredSession() {
        rule.user()
        logIn()
        waitUntil { app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE).contains("SESSION_5") }
        val next = TestApp()
        android.app.Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(next, app.baseContext)
        next.onCreate()
        val restored = next.observeSession().latest()
        waitUntil { restored() is SessionState.Logged }
        assertEquals(session(), restored())
    }

    @Test
    fun sealedStatesSurviveGson() {
        val logged = SessionWrapper(SessionState.NotLogged(BearerToken("t"), emptyList()))
        assertEquals(logged, gson.fromJson(gson.toJson(logged), SessionWrapper::class.java))
        val station = ValidateStationDetail(StationId("s1"), "Main", GeoLocation(48.1, 17.1), ProviderType.EON, Address2("Main", "1", "Bratislava", null, "SK"), emptyList(), true)
        val charging = ChargingStatusWrapper(ChargingState.Charging(station, null, null, 1L, EvseId("E1"), null, false))
        assertEquals(charging, gson.fromJson(gson.toJson(charging), ChargingStatusWrapper::class.java))
        assertEquals(ChargingState.Idle, gson.fromJson(gson.toJson(ChargingStatusWrapper(ChargingState.Idle)), ChargingStatusWrapper::class.java).charging)
    }

    private fun register(firstName: String) = RegisterUser(
        firstName, "Novak", Address("81101", "Slovakia", "SK", "Bratislava", "1", "Main"), null, "+421900123456", null,
        bid = null, vat = null, taxID = null, license = null, invoice = DeliveryMethod.EMAIL, program = "ECO",
        email = "driver@example.com", birthdate = null, hasElectricVehicle = "true", carID = null, newsletterConsent = null,
        marketingConsent = null, termsAndConditions = true, privacyPolicy = true, gender = null
    )
}
