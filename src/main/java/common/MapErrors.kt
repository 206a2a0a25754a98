package common

import android.content.Context
import app.api.ApiError
import app.http.describeParsingError
import app.http.logError
import app.http.subscribeOnce
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/*
 * Error handling and one-off stream reads of the station map.
 */

/** Records the error (see logError) and hands it on. */
fun ApiError.resolve(): ApiError = logError()

/** The text for the error, or default where the error has none of its own. */
fun ApiError.toMessage(context: Context, default: String): String = describeParsingError(context, default) ?: default

/** Runs f with the first value of the stream. */
fun <T> Observable<T>.observe(f: (T) -> Unit): Disposable = subscribeOnce(f)
