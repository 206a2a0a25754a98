package app.http

import android.content.Context
import app.api.ApiError

/* Helpers of this package in the forms some screens call them. */

/** describeParsingError with a fallback text: never null. */
@JvmName("describeParsingErrorOr")
fun ApiError.describeParsingError(context: Context, default: String): String = describeParsingError(context, default as String?) ?: default

fun hasHttpCode(error: ApiError, code: Int) = error.hasHttpCode(code)
