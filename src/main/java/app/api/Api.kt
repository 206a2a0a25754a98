package app.api

import app.charging.BearerToken
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The backend's base URL, the one setting of the API: the system property api.baseUrl when it is
 * set, else the stand-in backend on this machine.
 */
var apiBaseUrl: String = System.getProperty("api.baseUrl") ?: "http://localhost:8080/"

fun apiUrl(path: String): HttpUrl = (apiBaseUrl.trimEnd('/') + "/" + path).toHttpUrl()

/**
 * The bearer authorization of a token; no headers without one.
 */
fun authHeaders(token: BearerToken?): Headers =
    token?.let { headersOf("Authorization", "Bearer ${it.value}") } ?: headersOf()
