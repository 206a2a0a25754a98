/*
 * Turns API errors into user-facing strings and reports some of them to Crashlytics as non-fatal
 * exceptions. describeError and describeParsingError map each network or parsing case to a string
 * resource, and keep a caller's default for some cases. logError reports errors, uses hasHttpCode
 * to skip HTTP 401, and returns the same error so it can be chained.
 */
package app.http

import android.content.Context

import app.ui2.getStringResource

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.api.ApiError

import sk.zse.drive.R

/**
 * A non-null default is kept only for BadResponse and Parsing errors. IOException,
 * ConnectionProblem and every other network error always replace it, so a Timeout with a default
 * still yields the timeout string.
 */
fun ApiError.describeError(context: Context, default: String? = null): String? {
	var errorMessage: String? = default

	when (val error = this) {
		is ApiError.Network -> when (val networkError = error.error) {
			is NetworkError.BadResponse -> {
				if (default == null) {
					errorMessage = context.getStringResource(R.string.error_description_server_error)
				}
			}
			is NetworkError.IOException -> {
				errorMessage = context.getStringResource(R.string.error_description_server_error)
			}
			is NetworkError.ConnectionProblem -> {
				errorMessage = context.getStringResource(R.string.error_description_connection)
			}
			else -> errorMessage = context.getStringResource(R.string.error_description_server_timeout)
		}
		is ApiError.Parsing -> {
			if (default == null) {
				errorMessage = context.getStringResource(R.string.error_description_server_error)
			}
		}
	}

	return errorMessage
}

/**
 * Wraps the text in a Throwable so Crashlytics records it as a non-fatal exception whose message
 * is this string.
 */
fun String.recordNonFatal() {
	FirebaseCrashlytics.getInstance().recordException(Throwable(this))
}

fun record(message: String) = message.recordNonFatal()

/**
 * Connection problems and timeouts are not recorded. IOException, bad responses other than 401,
 * and parsing errors are each recorded with their details.
 */
fun ApiError.logError(): ApiError {
	when (val error = this) {
		// Don't log
		is ApiError.Network -> when (val networkError = error.error) {
			is NetworkError.ConnectionProblem -> Unit
			is NetworkError.Timeout -> Unit
			is NetworkError.IOException -> "IOException Error -> $networkError".recordNonFatal()
			is NetworkError.BadResponse -> {
				// Don't log HTTP 401
				if (!error.hasHttpCode(401)) {
					("Server Error -> Url: ${networkError.url}; Code: ${networkError.code}; Headers: ${networkError.headers}; Body: ${networkError.body}").recordNonFatal()
				}
			}
		}

		// General parsing error
		is ApiError.Parsing -> {
			("Parsing Error -> Url: ${error.url}; Message: ${error.message}").recordNonFatal()
		}
	}

	return this
}

/**
 * True only for a network BadResponse whose code equals checkCode; parsing and other network
 * errors give false.
 */
fun ApiError.hasHttpCode(checkCode: Int): Boolean {
	val error = this

	return when (error) {
		is ApiError.Network -> when (val networkError = error.error) {
			is NetworkError.BadResponse -> networkError.code == checkCode
			else -> false
		}
		else -> false
	}
}

/**
 * Unlike describeError, the default here survives BadResponse, Parsing and network errors other
 * than ConnectionProblem and Timeout, which always get their own strings.
 */
fun ApiError.describeParsingError(context: Context, default: String? = null): String? {
	var errorMessage: String? = default

	when (val error = this) {
		is ApiError.Network -> when (val networkError = error.error) {
			is NetworkError.BadResponse -> {
				if (default == null) {
					errorMessage = context.getStringResource(R.string.error_parsing)
				}
			}
			is NetworkError.ConnectionProblem -> {
				errorMessage = context.getStringResource(R.string.error_connection_problem)
			}
			is NetworkError.Timeout -> {
				errorMessage = context.getStringResource(R.string.error_timeout)
			}
			else -> {
				if (default == null) {
					errorMessage = context.getStringResource(R.string.error_connection_problem)
				}
			}
		}
		is ApiError.Parsing -> {
			if (default == null) {
				errorMessage = context.getStringResource(R.string.error_parsing)
			}
		}
	}

	return errorMessage
}
