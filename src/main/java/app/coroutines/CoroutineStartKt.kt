/*
 * Helpers that start a suspending block through its context's interceptor, so its first step is
 * dispatched rather than run inline. Each helper wraps creation and the first resume in a try
 * block, and routes any throwable to the completion through resumeWithExceptionImpl.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * The continuation is resumed with the failure first, and the same exception is then thrown again
 * to the caller.
 */
private fun resumeWithExceptionImpl(continuation: Continuation<*>, exception: Throwable) {
    continuation.resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Unlike the extension overloads, fd is already a created continuation, and failures are reported
 * to receiver rather than to fd.
 */
internal fun startCoroutineCancellable(
    fd: Continuation<Unit>,
    receiver: Continuation<*>
) {
    try {
        fd.intercepted().resumeCancellableWith(kotlin.Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithExceptionImpl(receiver, e)
    }
}

fun <T> (suspend () -> T).startCoroutine(
    receiver: Continuation<T>
) {
    try {
        val coroutine = createCoroutineUnintercepted(receiver)
        coroutine.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithExceptionImpl(receiver, e)
    }
}

/**
 * onCancellation is passed to resumeCancellableWith; when it is null, no extra handler is supplied
 * for cancellation.
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        val coroutine = createCoroutineUnintercepted(receiver, completion)
        coroutine.intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithExceptionImpl(completion, e)
    }
}
