/*
 * Base node for a send operation kept in a lock-free list; its token is always SUCCESS, it has no
 * cancellation handler unless overridden, and subclasses must handle closure.
 */
package app.channel

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

internal abstract class SendOperation<in E> : LockFreeLinkedListNode(), SendTarget<E> {
    override val token: Symbol get() = ChannelSentinels.SUCCESS
    open fun getOnCancellationHandler(element: E): ((Throwable) -> Unit)? = null
    abstract fun resumeWithClosed(closed: ClosedChannel<*>)
}
