package app.http

import android.content.Context
import app.api.ApiError

/** The text of describeError, or default when it gives none. */
fun ApiError.describeErrorOrDefault(context: Context, default: String): String = describeError(context, default) ?: default

/** The text of describeParsingError, or default when it gives none. */
fun ApiError.describeParsingErrorOrDefault(context: Context, default: String): String =
	describeParsingError(context, default) ?: default
