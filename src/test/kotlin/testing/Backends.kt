package testing

import app.api.apiBaseUrl
import app.http.Loader
import app.http.Request
import app.http.execute
import app.action.UserAction
import app.charging.LoginType
import app.charging.SessionState
import backend.Backend
import backend.json
import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource

/** Runs the stand-in backend on a loopback port for one test and points the API setting at it. */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend
    val http: (Request) -> app.http.Result<app.http.NetworkError, okhttp3.Response> = { execute(client, it) }

    override fun before() {
        backend = Backend().start()
        apiBaseUrl = backend.baseUrl
    }

    override fun after() = backend.stop()

    companion object {
        private val client = OkHttpClient()
    }
}

/** Runs an effect where the test is, and returns the actions it gives back. */
fun <A> Loader<A>.runNow(): List<A> = when (this) {
    is Loader.SingleRun -> listOf(run())
    is Loader.MultiRun -> runs()
    is Loader.EmptyRun -> emptyList()
}

/**
 * A user registered in the stand-in the way its register endpoint makes one, with a known password
 * and past its first login.
 */
fun BackendRule.user(email: String = "driver@example.com", password: String = "secret12"): JsonObject {
    val body = json(
        "email" to email, "phone" to "+421900123456", "program" to "ECO", "type" to "CUSTOM",
        "firstName" to "Jana", "lastName" to "Novak", "termsAndConditions" to "true", "privacyPolicy" to "true",
        "hasElectricVehicle" to "true", "invoice" to "EMAIL",
        "address" to json("street" to "Main", "number" to "1", "city" to "Bratislava", "zip" to "81101", "country" to "Slovakia", "code" to "SK")
    )
    val request = okhttp3.Request.Builder().url(backend.baseUrl + "v4.3/register").post(body.toString().toRequestBody()).build()
    OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "register: ${it.code}" } }
    return backend.table("users")[email]!!.apply { addProperty("password", password); addProperty("firstLogin", false) }
}

/** The latest value a stream gave (on the main thread), read as the screens read it. */
fun <T : Any> Observable<T>.latest(): () -> T? {
    var value: T? = null
    subscribe { value = it }
    return { value }
}

/** Logs the app in as the login screen does, and waits until the session holds the user. */
fun logIn(email: String = "driver@example.com", password: String = "secret12") {
    val session = app.observeSession().latest()
    app.dispatch(UserAction.Login(LoginType.CustomSignIn(email, password)))
    waitUntil { session() is SessionState.Logged }
}
