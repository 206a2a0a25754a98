package app.http

import android.view.View

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class AttachedViewObserver(private val view: View) {

	/** Feeds each source value to a binder that also takes the Empty argument. */
	fun <Value> bind(source: Observable<Value>, action: (Empty, Value) -> Unit) = observeWhileAttached(source, action)

	/**
	 * Feeds each source value to action; the inner emitter signals once the view detaches from its
	 * window.
	 */
	fun <Value> observeWhileAttached(
		source: Observable<Value>,
		action: (Empty, Value) -> Unit
	) {
		source
			.takeUntil(
				Observable.create<Unit> { emitter ->
					val listener = object : View.OnAttachStateChangeListener {
						override fun onViewAttachedToWindow(view: View) {}
						override fun onViewDetachedFromWindow(view: View) {
							emitter.onNext(Unit)
						}
					}
					view.addOnAttachStateChangeListener(listener)
					emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
				}
			)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { action(Empty, it) }
	}

	/** Feeds each source value to action while the view is attached. */
	fun <Value> bind(source: Observable<Value>, action: (Value) -> Unit) =
		observeWhileAttached(source) { _, value -> action(value) }

	/** The receiver form: feeds each value of this stream to action while the view is attached. */
	fun <Value> Observable<Value>.observeWhileAttached(action: (Value) -> Unit) = bind(this, action)

	/** The stream-first form: `state.filter.bind { ... }`. */
	@JvmName("bindStream")
	fun <Value> Observable<Value>.bind(action: (Value) -> Unit) = bind(this, action)
}
