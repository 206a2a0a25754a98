/*
 * Runs suspending blocks at once on the calling thread, without going through a dispatcher, until
 * their first suspension. The two startCoroutineUndispatched overloads install the completion's
 * thread-context elements around the first step and then deliver either a thrown exception or an
 * immediate result to the completion. The two ScopeCoroutine extensions use the scope coroutine
 * itself as completion and turn the outcome into a value, a thrown exception or
 * COROUTINE_SUSPENDED through makeCompletingOnce.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun <T> startCoroutineUndispatched(
    fd: suspend () -> T,
    completion: Continuation<T>
) {
    // probeCoroutineCreated hands the completion to the coroutine debug probes; the continuation
    // it returns is the one used from here on.
    val safeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The thread context is restored in the finally block, so the thread is left as before
        // whether the block suspends, returns or throws.
        val holder2 = updateThreadContext(context, null)
        try {
            fd.startCoroutineUninterceptedOrReturn(safeCompletion)
        } finally {
            restoreThreadContext(context, holder2)
        }
    } catch (e: Throwable) {
        safeCompletion.resumeWithException(e)
        return
    }
    // A block that suspended resumes safeCompletion itself later, so only an immediate result is
    // delivered here.
    if (result !== COROUTINE_SUSPENDED) {
        safeCompletion.resume(result as T)
    }
}

internal fun <R, T> startCoroutineUndispatched(
    fd: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    val safeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val holder2 = updateThreadContext(context, null)
        try {
            fd.startCoroutineUninterceptedOrReturn(receiver, safeCompletion)
        } finally {
            restoreThreadContext(context, holder2)
        }
    } catch (e: Throwable) {
        safeCompletion.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        safeCompletion.resume(result as T)
    }
}

/**
 * Exceptions from the block are wrapped as CompletedExceptionally rather than thrown, so they pass
 * through makeCompletingOnce like a normal result.
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResult(
    receiver: R,
    fd: suspend R.() -> T
): Any? {
    val result = try {
        fd.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Children of the scope are still running, so the caller suspends and the final result arrives
    // when they finish.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // The exception is rethrown with its stack trace recovered against uCont.
    if (state is CompletedExceptionally) (
        throw recoverStackTrace(state.cause, uCont)
    )
    return state.unboxState()
}

/*
 * Undispatched coroutine completion.
 * Ignores a TimeoutCancellationException raised by this coroutine itself.
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResultIgnoringTimeout(
    receiver: R,
    fd: suspend R.() -> T
): Any? {
    val result = try {
        fd.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    return if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout raised by this same coroutine is ignored. If the block itself threw, its
        // own exception is rethrown; if the block returned a value, for example 5, then 5 is
        // returned even though the timeout fired. A timeout from any other coroutine, or any other
        // cause, is thrown.
        if (cause is TimeoutCancellationException && cause.coroutine === this) {
            if (result is CompletedExceptionally)
                throw recoverStackTrace(result.cause, uCont)
            else
                result
        } else {
            throw recoverStackTrace(cause, uCont)
        }
    } else {
        state.unboxState()
    }
}
