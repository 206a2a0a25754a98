/*
 * Runs one resumption of a dispatched continuation as a scheduler task. Subclasses supply the
 * delegate and the state to deliver. run installs the continuation's thread context, turns the
 * state into a success, an exception or a cancellation, and resumes the continuation. It then
 * restores the context and calls afterTask. Errors from this machinery or from afterTask are
 * merged and passed to the coroutine exception handler.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.Task

internal abstract class DispatchedTask<in T>(
    @JvmField var resumeMode: Int
) : Task() {
    internal abstract val delegate: Continuation<T>

    internal abstract fun takeState(): Any?

    internal open fun takeException(state: Any?): Throwable? {
        // Only a CompletedExceptionally state carries a failure; any other state yields null and
        // is delivered as a result.
        return (state as? CompletedExceptionally)?.cause
    }

    @Suppress("UNCHECKED_CAST")
    internal open fun <T> unboxResult(state: Any?): T = state as T

    internal open fun onCancellation(state: Any?, cause: Throwable?) {}

    /**
     * Does nothing when both are null; when both exist, the afterTask error is attached to the
     * main one as suppressed, so neither is lost.
     */
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val reason = exception ?: finallyException!!
        val message = "Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        handleCoroutineException(delegate.context, CoroutinesInternalError(message, reason))
    }

    final override fun run() {
        if (assertionsEnabled() && resumeMode == -1) throw AssertionError()
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            val oldValue = updateThreadContext(context, countOrElement)
            // The old value is recorded on the continuation only when a context element was
            // actually installed, and the finally block checks that record before restoring.
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else {
                null
            }
            try {
                val state = takeState()
                val exception = takeException(state)
                // The job is checked only for a state without an exception in a cancellable resume
                // mode, so an exception already present wins over a cancelled job.
                val job = if (exception == null && isCancellableMode(resumeMode)) continuation.context[Job] else null
                if (job !== null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancellation(state, cause)
                    // When stack-trace recovery is on and a frame is available, the cause is
                    // rebuilt to include the resuming frame.
                    val outerCause = if (!stackTraceRecoveryEnabled() || continuation !is CoroutineStackFrame) cause else recoverFromStackFrame(cause, continuation)
                    continuation.resumeWith(Result.failure(outerCause))
                } else if (exception != null) {
                    continuation.resumeWith(Result.failure(exception))
                } else {
                    continuation.resumeWith(Result.success(unboxResult(state)))
                }
            } finally {
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // afterTask runs even when resuming failed, and its own error is caught so it can be
            // merged with the first one.
            handleFatalException(fatalException, kotlin.runCatching { taskContext.afterTask() }.exceptionOrNull())
        }
    }
}
