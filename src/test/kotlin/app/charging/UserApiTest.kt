/*
 * Covers user parsing and the UserAction reducers, each run against a FakeHttp. For every action
 * the test checks the pending state, then runs the effect and checks what went on the wire: path,
 * method, headers and JSON keys. It then reduces the answered finish action and compares the
 * follow-up actions its effect answers, in their exact order. The cases are registration, device
 * registration for a guest, e-mail login, a social login the backend does not know, and removing a
 * card.
 */
package app.charging

import app.action.UserAction
import app.action.AppState
import app.action.StationListAction
import app.http.ElementNode
import app.http.Request
import app.http.Result
import app.http.Result2
import com.google.gson.JsonParser
import core.Address
import core.RegisterMarketingConsent
import core.RegisterUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.FakeHttp
import testing.json
import testing.runNow

@RunWith(RobolectricTestRunner::class)
class UserApiTest {
    /**
     * A full profile body with nested consents, an address, a delivery address whose fields are
     * all null, one card and one car with connector and manufacturer data.
     */
    private val me = """{"id":"u1","email":"jana@example.com","firstName":"Jana","lastName":"Nova","phone":"+421900111222",
        "program":"PARTNER_PLUS","invoice":"LETTER","prepaid":true,"firstLogin":false,"hasPrivateStation":true,
        "terms":{"version":3,"seen":true,"approved":true},"privacy":{"version":2,"seen":true,"approved":false},
        "address":{"street":"Hlavna","number":"12","city":"Zilina","country":"Slovakia","zip":"010 01"},
        "deliveryAddress":{"street":null,"city":null},
        "cards":[{"id":"c1","number":"**** 4242"}],
        "cars":[{"id":"car7","name":"Model E","photo":null,"capacity":35.8,"consumption":12.7,"chargeSpeedAC":7.2,
          "chargeSpeedDC":40,"range":230,"connectorTypes":[{"id":"ccs","name":"CCS","scheme":null,"compatible":["type2"]}],
          "manufacturer":{"id":"mk","name":"Maker","logo":"https://cdn.example.com/mk.png"}}]}"""

    /**
     * Wraps a JSON string in the ElementNode that the parsers read from.
     */
    private fun node(body: String) = ElementNode(JsonParser.parseString(body))

    @Test
    fun parsesTheProfile() {
        val user = parseUser(node(me))
        assertEquals("jana@example.com", user.email)
        // The program value "PARTNER_PLUS" is parsed to `ProgramType.ReservationKind`.
        assertEquals(ProgramType.ReservationKind, user.program)
        assertEquals(DeliveryMethod.LETTER, user.invoice)
        // The country "Slovakia" gives the country code "SK".
        assertEquals("SK", user.address.code)
        // A delivery address with only null fields is parsed to no address.
        assertNull(user.deliveryAddress)
        assertFalse(user.privacy.approved)
        assertEquals(listOf(Card("c1", "**** 4242")), user.cards)
        val car = user.cars.single()
        // The display name joins the manufacturer's name and the car's name with a space.
        assertEquals("Maker Model E", car.displayName)
        assertEquals(ConnectorId("ccs"), car.connectorTypes.single().id)
        // A manufacturer that came from the backend is not marked as created by the user.
        assertFalse(car.manufacturer.createdByUser)
        // `hasPrivateStation: true` in the body becomes `ownWallbox`.
        assertTrue(user.ownWallbox)
    }

    @Test
    fun registerBodyHasTheBackendKeys() {
        val address = Address("010 01", "Slovakia", "SK", "Zilina", null, "Hlavna")
        val user = RegisterUser("Jana", null, address, null, "+421900111222", null, bid = null, vat = null, taxID = null,
            license = "ZA123AB", invoice = DeliveryMethod.EMAIL, program = "ECO", email = "jana@example.com", birthdate = "1990-01-31",
            hasElectricVehicle = "YES", carID = null, newsletterConsent = true, marketingConsent = RegisterMarketingConsent(true, false, false),
            termsAndConditions = true, privacyPolicy = true, gender = null)
        // The register response needs only email, phone and address for the finish state to hold a
        // user.
        val http = FakeHttp(body = """{"email":"jana@example.com","phone":"+421900111222","address":{"street":"Hlavna","city":"Zilina","country":"Slovakia","zip":"010 01"}}""")
        val (state, io) = reduceState(http, AppState("dev", firebaseToken = FirebaseToken(null, false)), UserAction.Register(user, BearerToken("guest")))
        assertEquals(Result2.Pending, state.register)
        val finish = io.runNow().single() as UserAction.RegisterFinish
        val body = http.last.json()
        // The body uses the backend's key names, which differ from the Kotlin ones: `license` is
        // sent as "licence" and `birthdate` as "birthDate".
        assertEquals("ZA123AB", body["licence"].asString)
        assertEquals("1990-01-31", body["birthDate"].asString)
        assertTrue(body["termsAndConditions"].asBoolean)
        // Each marketing consent flag is sent separately; the false personal flag must stay false.
        assertFalse(body["marketingConsent"].asJsonObject["marketingPersonal"].asBoolean)
        assertEquals("010 01", body["address"].asJsonObject["zip"].asString)
        // A null last name leaves the key out of the body instead of sending null.
        assertFalse(body.has("lastName"))
        // The bearer given in the Register action, not one from the session, signs the request.
        assertEquals("Bearer guest", http.last.headers["Authorization"])
        val (done, next) = reduceState(http, state, finish)
        assertEquals("jana@example.com", ((done.register as Result2.Success).value.data)!!.email)
        // After the finish, the effect answers only `UserAction.ResetRegister`.
        assertEquals(listOf(UserAction.ResetRegister), next.runNow())
    }

    @Test
    fun guestStartRegistersTheDevice() {
        val http = FakeHttp(body = """{"bearer":"guest-token"}""")
        // Start with no session registers the device: the device id is sent as uuid, with the
        // platform in a header.
        val (state, io) = reduceState(http, AppState("dev-1", firebaseToken = FirebaseToken(null, false)), UserAction.Start)
        val finish = io.runNow().single()
        assertEquals("v4.3/devices", http.last.url.encodedPath.trimStart('/'))
        assertEquals("dev-1", http.last.json()["uuid"].asString)
        assertEquals("ANDROID", http.last.headers["Device-Platform"])
        val (done, next) = reduceState(http, state, finish as UserAction)
        assertTrue(done.authorization is Result2.Success)
        val token = BearerToken("guest-token")
        // The order is checked: reset the authorization state, store the guest bearer, then tell
        // the station list the device is registered.
        assertEquals(listOf(UserAction.ResetAuthorization, UserAction.SetNotLogged(token), StationListAction.DeviceRegistered), next.runNow())
        // `SetNotLogged` stores the bearer in a not-logged session with an empty list.
        assertEquals(SessionState.NotLogged(token, emptyList()), reduceState(http, done, UserAction.SetNotLogged(token)).first.session)
    }

    @Test
    fun loginLogsTheUserIn() {
        // The login answer is the profile with a bearer key added: `replaceFirst` puts
        // `"bearer":"user-token",` right after the opening brace.
        val http = FakeHttp(body = me.replaceFirst("{", """{"bearer":"user-token","""))
        val (state, io) = reduceState(http, AppState("dev", firebaseToken = FirebaseToken(null, false)), UserAction.Login(LoginType.CustomSignIn("jana@example.com", "secret")))
        assertEquals(Result2.Pending, state.login)
        val finish = io.runNow().single() as UserAction
        assertEquals("v4.3/login", http.last.url.encodedPath.trimStart('/'))
        // The password goes in the request body as given.
        assertEquals("secret", http.last.json()["password"].asString)
        val (done, next) = reduceState(http, state, finish)
        val session = done.session as SessionState.Logged
        assertEquals(BearerToken("user-token"), session.token)
        assertEquals("u1", session.user.id)
        // A successful login answers `UserAction.GetProfile` to load the full profile.
        assertEquals(listOf(UserAction.GetProfile), next.runNow())
    }

    @Test
    fun unknownSocialUserStaysLoggedOut() {
        // A 404 with a JSON body is how the backend answers an unknown social user; the body still
        // describes that user.
        val http = FakeHttp(404, """{"firstName":"Jana","email":"jana@example.com"}""")
        val (state, io) = reduceState(http, AppState("dev", firebaseToken = FirebaseToken(null, false)), UserAction.Login(LoginType.FacebookSignIn("fb-token")))
        val finish = io.runNow().single() as UserAction.LoginFinish
        assertEquals("v4.3/login/FACEBOOK", http.last.url.encodedPath.trimStart('/'))
        assertEquals("fb-token", http.last.json()["token"].asString)
        // The 404 is not a failure: the finish holds a value with no token and the login result.
        val (token, login) = (finish.result as Result.Value).value
        assertNull(token)
        // The response body is parsed into FacebookUser, and the HTTP status 404 is kept in it.
        assertEquals(FacebookUser("Jana", null, "jana@example.com", 404, null), (login as LoginResult.FacebookLogin).response)
        // Without a token the session ends up in `SessionState.EmptyState`.
        assertEquals(SessionState.EmptyState, reduceState(http, state, finish).first.session)
    }

    @Test
    fun removingACardRefreshesBothProfiles() {
        // The delete is answered with FakeHttp's default body.
        val http = FakeHttp()
        val guest = AppState("dev", firebaseToken = FirebaseToken(null, false), session = SessionState.NotLogged(BearerToken("t"), emptyList()))
        val (state, io) = reduceState(http, guest, UserAction.UnregisterCard("c1"))
        val finish = io.runNow().single() as UserAction
        // Removing a card uses a DELETE request on the card's own path.
        assertTrue(http.last is Request.DeleteRequest)
        assertTrue(http.last.url.encodedPath.endsWith("v4.3/payment/cards/c1"))
        val (done, next) = reduceState(http, state, finish)
        assertTrue(done.unregisterCard is Result2.Success)
        // Success resets the removal state, then refreshes the not-logged profile and then the
        // logged one, in that order.
        assertEquals(listOf(UserAction.ResetUnregisterCard, UserAction.UpdateUnLoggedProfile, UserAction.UpdateProfile), next.runNow())
    }
}
