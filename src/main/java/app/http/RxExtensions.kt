/*
 * Helpers that act on the first value an Observable or BehaviorSubject delivers and then dispose,
 * plus a way to run view code once the view is attached.
 */
package app.http

import android.view.View
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

inline fun <A> Observable<out A>.subscribeOnce(crossinline f: (A) -> Unit): Disposable {
    // take(1) ends the subscription after one value; a BehaviorSubject that holds a value delivers
    // it at once.
    return take(1).subscribe { f(it) }
}

/**
 * Without this name, this function and the extension above would compile to the same JVM
 * signature.
 */
@JvmName("subscribeOnceTo")
inline fun <A> subscribeOnce(source: Observable<out A>, crossinline f: (A) -> Unit): Disposable = source.subscribeOnce(f)

inline fun <A> Observable<A>.subscribeOnceExact(crossinline f: (A) -> Unit): Disposable {
    return take(1).subscribe { f(it) }
}

inline fun <A : Any> BehaviorSubject<A>.updateValue(crossinline f: (A) -> A): Disposable {
    // Reads the current value and pushes f of it back into the same subject.
    return take(1).subscribe { onNext(f(it)) }
}

inline fun <A> BehaviorSubject<A>.subscribeValues(crossinline f: (A) -> Unit): Disposable {
    return take(1).subscribe {
        f(it)
    }
}

inline fun View.whenAttached(crossinline action: AttachedViewObserver.() -> Unit) {
    if (isAttachedToWindow) {
        action(AttachedViewObserver(this))
    } else {
        val view = this
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
                //do nothing
            }

            override fun onViewAttachedToWindow(v: View) {
                action(AttachedViewObserver(view))
            }
        })
    }
}
