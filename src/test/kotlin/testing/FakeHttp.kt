package testing

import app.http.NetworkError
import app.http.Request
import app.http.Result
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * The app's http function answering every request with one status and body, as the OkHttp one
 * does: a 2xx answer is the Response, any other a BadResponse. It keeps the requests it got.
 */
class FakeHttp(var code: Int = 200, var body: String = "{}") : (Request) -> Result<NetworkError, Response> {
    val requests = mutableListOf<Request>()

    override fun invoke(request: Request): Result<NetworkError, Response> {
        requests += request
        if (code !in 200..299) return Result.Failure(NetworkError.BadResponse(request.url.toString(), code, headersOf(), body))
        return Result.Value(Response.Builder()
            .request(okhttp3.Request.Builder().url(request.url).build())
            .protocol(Protocol.HTTP_1_1).code(code).message("OK")
            .body(body.toResponseBody("application/json".toMediaType()))
            .build())
    }

    val last get() = requests.last()
}

/** The body a request carries, as sent. */
fun Request.text(): String {
    val body: RequestBody? = when (this) {
        is Request.PostRequest -> body
        is Request.PutRequest -> body
        is Request.DeleteRequest -> body
        else -> null
    }
    return Buffer().also { body!!.writeTo(it) }.readUtf8()
}

/** The JSON body a request carries (Gson reads it leniently: check quoting on text()). */
fun Request.json(): JsonObject = JsonParser.parseString(text()).asJsonObject
