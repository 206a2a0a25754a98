/*
 * Failure kinds from the HTTP helpers: three hold a formatted exception message, while BadResponse
 * keeps the URL, status, headers and body.
 */
package app.http

import okhttp3.Headers

sealed class NetworkError {
    data class Timeout(val message: String) : NetworkError()
    data class ConnectionProblem(val message: String) : NetworkError()
    data class IOException(val message: String) : NetworkError()
    data class BadResponse(
        val url: String,
        val code: Int,
        val headers: Headers,
        val body: String
    ) : NetworkError()
}
