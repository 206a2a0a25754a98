package app.http

import app.api.ApiError

/** hasHttpCode in the form that takes the error first. */
fun hasHttpCode(error: ApiError, code: Int): Boolean = error.hasHttpCode(code)
