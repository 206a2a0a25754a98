package app.api

import app.http.NetworkError

/**
 * A failed request: the network layer's error, or a body that could not be parsed.
 */
sealed class ApiError {
    data class Network(val error: NetworkError) : ApiError()
    data class Parsing(val url: String, val message: String) : ApiError()
}
