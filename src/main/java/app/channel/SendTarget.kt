/*
 * Contract for a party that takes a sent value: a token, a prepareResume check, and resume.
 */
package app.channel

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

internal interface SendTarget<in E> {
    val token: Any?
    fun prepareResume(value: E, otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol?
    fun resume(value: E)
}
