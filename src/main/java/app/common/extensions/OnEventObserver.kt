package app.common.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * LifecycleObserver, that watches for lifecycle event and invoke callback when event, that we give to it, occurs
 */
class OnEventObserver(
    private val targetEvent: Lifecycle.Event,
    private val callback: () -> Unit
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
