package app.http

import android.view.View

import ed.e_2
import gd.a_2

class AttachedViewObserver(private val view: View) {

	/**
	 * Feeds each source value to action; the inner emitter signals once the view detaches from its
	 * window.
	 */
	fun <Value> observeWhileAttached(
		source: e_2<Value>,
		action: (Empty, Value) -> Unit
	) {
		source
			.f0(
				e_2.w<Unit> { emitter ->
					view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
						override fun onViewAttachedToWindow(view: View) {}
						override fun onViewDetachedFromWindow(view: View) {
							emitter.d(Unit)
						}
					})
				}
			)
			.S(a_2.a())
			.X { action(Empty, it) }
	}
}
