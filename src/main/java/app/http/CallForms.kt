package app.http

import android.content.Context
import android.text.Spanned
import app.api.ApiError

/* Helpers of this package in the forms some screens call them. */

/** describeParsingError with a fallback text: never null. */
@JvmName("describeParsingErrorOr")
fun ApiError.describeParsingError(context: Context, default: String): String = describeParsingError(context, default as String?) ?: default

fun describeParsingError(error: ApiError, context: Context, default: String): String = error.describeParsingError(context, default)

fun describeParsingError(error: ApiError, context: Context): String? = error.describeParsingError(context)

fun hasHttpCode(error: ApiError, code: Int) = error.hasHttpCode(code)

fun fromHtmlCompat(text: String): Spanned = text.fromHtmlCompat()
