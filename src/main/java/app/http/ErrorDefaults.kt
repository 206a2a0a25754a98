package app.http

import android.content.Context
import app.api.ApiError

/** The text of describeError, or default when it gives none. */
fun ApiError.describeErrorOrDefault(context: Context, default: String): String = describeError(context, default) ?: default
