/*
 * A job-backed continuation: it links to its parent job, await suspends until the job completes,
 * and complete finishes the job with the value.
 */
package coroutines

internal class CancellableContinuationImpl<T>(parent: Job?) : JobSupport(true), CancellableContinuation<T> {
    init {
        initParentJob(parent)
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun await(): T = awaitInternal() as T

    override fun complete(value: T): Boolean = makeCompleting(value)

    override val onCancelComplete: Boolean get() = true
}
