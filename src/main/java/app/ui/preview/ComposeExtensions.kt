/*
 * Bridges RxJava streams and one-off actions into Compose. rememberSavedState mirrors each stream
 * emission into remembered state, and DisposableHandle ends that subscription when the effect
 * leaves the composition. rememberValue unwraps that state for callers, and EffectSend dispatches
 * an action once when it first composes.
 */
package app.ui.preview

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.action.Action
import app.base.AppHelpers
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

// Ends the stream subscription when the effect leaves the composition.
class DisposableHandle(
    private val handle: Disposable
) : DisposableEffectResult {
    override fun dispose() {
        handle.dispose()
    }
}

@Composable
fun EffectSend(
    context: Context,
    msg: Action
) {
    // The Unit key never changes, so recomposition does not send the action again; only
    // re-entering the composition does.
    LaunchedEffect(Unit) {
        AppHelpers.dispatchEvent(context, msg)
    }
}

@Composable
fun <T> rememberSavedState(
    stream: Observable<T>,
    initial: T
): State<T> {
    // initial is read only on the first composition, and later changes to it are ignored.
    val state = remember { mutableStateOf(initial) }

    // Keyed on stream, so passing a different stream disposes the old subscription and subscribes
    // anew, while the state keeps its last value.
    DisposableEffect(stream) {
        val disposable = stream.subscribe { state.value = it }
        DisposableHandle(disposable)
    }

    return state
}

@Composable
fun <T> rememberStateHolder(initial: T): MutableState<T> {
    val state = remember { mutableStateOf(initial) }
    return state
}

@Composable
fun <T> rememberValue(stream: Observable<T>, initial: T): T {
    // Reading .value here makes the calling composable recompose on each emission.
    val value = rememberSavedState(stream, initial).value
    return value
}
