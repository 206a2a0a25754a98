/*
 * Lock-free list node for a pending send; subclasses supply cancellation, a closed value, closure
 * handling and resume preparation, while cleanupEmpty does nothing by default.
 */
package app.channel

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

internal abstract class SendRequest : LockFreeLinkedListNode() {
    open fun cleanupEmpty() { }
    abstract fun onCancelled()
    abstract val closedValue: Any?
    abstract fun resumeWithClosed(closed: ClosedChannel<*>)
    abstract fun prepareResume(otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol?
}
