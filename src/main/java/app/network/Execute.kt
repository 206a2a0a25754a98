package app.network

import app.api.ApiError
import app.http.ElementNode
import app.http.JsonNode
import app.http.NetworkError
import app.http.Request
import app.http.Result
import com.google.gson.JsonParser
import okhttp3.Response

/**
 * Sends the request and drops the answer's body: only success or the error counts.
 */
fun execute(request: Request, http: (Request) -> Result<NetworkError, Response>): Result<ApiError, Unit> =
    when (val result = http(request)) {
        is Result.Value -> Result.Value(result.value.close())
        is Result.Failure -> Result.Failure(ApiError.Network(result.value))
    }

/**
 * Sends the request and parses the answer's JSON body; a body that doesn't parse is a Parsing error.
 */
fun <T> executeJson(request: Request, http: (Request) -> Result<NetworkError, Response>, parse: (JsonNode) -> T): Result<ApiError, T> =
    when (val result = http(request)) {
        is Result.Value -> parseBody(request, result.value.use { it.body?.string().orEmpty() }) { parse(it) }
        is Result.Failure -> Result.Failure(ApiError.Network(result.value))
    }

/**
 * Like executeJson, but the parser gets the HTTP status too, and an error answer whose body the
 * parser reads (a social sign-in of an unknown user, say) is parsed as well; one it can't read stays
 * the network error.
 */
fun <T> executeJsonWithStatus(request: Request, http: (Request) -> Result<NetworkError, Response>, parse: (Int, JsonNode) -> T): Result<ApiError, T> =
    when (val result = http(request)) {
        is Result.Value -> result.value.use { response ->
            parseBody(request, response.body?.string().orEmpty()) { parse(response.code, it) }
        }
        is Result.Failure -> when (val error = result.value) {
            is NetworkError.BadResponse -> parseBody(request, error.body) { parse(error.code, it) }
                .let { if (it is Result.Value) it else Result.Failure(ApiError.Network(error)) }
            else -> Result.Failure(ApiError.Network(error))
        }
    }

private fun <T> parseBody(request: Request, body: String, parse: (JsonNode) -> T): Result<ApiError, T> =
    try {
        Result.Value(parse(ElementNode(JsonParser.parseString(body))))
    } catch (e: Exception) {
        Result.Failure(ApiError.Parsing(request.url.toString(), "${e.javaClass.simpleName}: ${e.message}"))
    }
