package testing

import app.api.apiBaseUrl
import app.http.Loader
import app.http.Request
import app.http.execute
import backend.Backend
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
