package app.addcar

import android.content.Context
import android.view.View
import app.api.ApiError
import app.charging.ConnectorId
import app.http.AttachedViewObserver
import app.http.describeParsingError
import app.http.showAs
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/*
 * The forms of shared helpers the add-car and car screens call.
 */

/** A list row of this layout whose show block runs on the row's view. */
internal fun Int.of(data: Any? = null, show: View.() -> Unit) = showAs(data, show)

/** Feeds each value of source to action while the view is attached. */
internal fun <T> AttachedViewObserver.observe(source: Observable<T>, action: (T) -> Unit) = bind(source, action)

/** The positional form of describeParsingError, with default when it gives no text. */
internal fun describeParsingError(error: ApiError, context: Context, default: String): String =
	error.describeParsingError(context, default)

/** The add-car screen under the name its activity binds. */
fun addCarView(view: View) = view.showAddCarScreen()

/** The car detail under the name its activity binds. */
fun carDetail(view: View) = view.setupCarDetail()

/** The manual add-car form under the name its activity binds. */
fun View.addCarManually(selectedConnectorTypes: BehaviorSubject<List<ConnectorId>>) = setupAddCarView(selectedConnectorTypes)
