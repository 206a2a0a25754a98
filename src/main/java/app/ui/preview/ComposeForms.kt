package app.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.action.Action
import io.reactivex.Observable

/**
 * The stream and state helpers of ComposeExtensions.kt in the forms the screens call.
 */
@Composable
fun <T> rememberValue(initial: T): MutableState<T> = rememberStateHolder(initial)

@Composable
fun <T> Observable<T>.rememberValue(initial: T): T = rememberValue(this, initial)

@Composable
fun <T> Observable<T>.collectAsValue(initial: T): T = rememberValue(this, initial)

@Composable
fun <T> Observable<T>.collectAsResult(initial: T): T = rememberValue(this, initial)

/** Sends msg once, through the composition's context. */
@Composable
fun EffectSend(msg: Action) = EffectSend(LocalContext.current, msg)

/** The same helpers, for the screens that reach them through these names. */
object ComposeExtensions {
    /** Starts again from [initial] when it changes, e.g. once a saved value comes back from the server. */
    @Composable
    fun <T> rememberMutableStateOf(initial: T): MutableState<T> = remember(initial) { mutableStateOf(initial) }
}
