package app.http

import android.content.Context
import app.api.ApiError
import sk.zse.drive.R

/*
 * Texts of the error screens: a short title and the message under it.
 */

/** "No connection" when the device is offline, a general title otherwise. */
fun ApiError.errorTitle(context: Context): String = context.getString(
	if (this is ApiError.Network && error is NetworkError.ConnectionProblem) R.string.error_title_connection
	else R.string.error_title_general
)

/** The message of describeParsingError, or the general server message when it has none. */
fun ApiError.errorMessage(context: Context, default: String? = null): String =
	describeParsingError(context, default) ?: context.getString(R.string.error_description_server_error)

fun logError(error: ApiError): ApiError = error.logError()
