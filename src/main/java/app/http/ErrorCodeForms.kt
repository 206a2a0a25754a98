package app.http

import android.content.Context
import app.api.ApiError

/** hasHttpCode in the form that takes the error first. */
fun hasHttpCode(error: ApiError, code: Int): Boolean = error.hasHttpCode(code)

/** describeParsingError with a fallback text: it then always gives a text. */
@JvmName("describeParsingErrorOr")
fun ApiError.describeParsingError(context: Context, default: String): String = describeParsingError(context, default as String?) ?: default
