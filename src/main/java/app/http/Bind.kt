package app.http

import io.reactivex.Observable

/**
 * The one-argument form of observeWhileAttached: action gets each value of source while the view
 * stays attached.
 */
fun <T> AttachedViewObserver.observeWhileAttached(source: Observable<T>, action: (T) -> Unit) =
	observeWhileAttached(source) { _, value -> action(value) }

/**
 * Binds the stream that select makes from each value of source (switching to the newest), and
 * gives action the source value with the selected one.
 */
fun <T, R> AttachedViewObserver.bind(source: Observable<T>, select: (T) -> Observable<R>, action: (T, R) -> Unit) =
	observeWhileAttached(source.switchMap { value -> select(value).map { value to it } }) { _, (value, selected) -> action(value, selected) }
