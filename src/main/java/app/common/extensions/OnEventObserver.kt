package app.common.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.jvm.functions.Function0

import kotlin.Unit

/**
 * LifecycleObserver, that watches for lifecycle event and invoke callback when event, that we give to it, occurs
 */
class OnEventObserver(
    private val targetEvent: Lifecycle.Event,
    private val callback: Function0<Unit>
) : LifecycleEventObserver {
    /**
     * Runs the callback on every occurrence of the target event, not only the first; all other
     * events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, currentEvent: Lifecycle.Event) {
            if (targetEvent == currentEvent) {
                callback.invoke()
            }
        }
}
