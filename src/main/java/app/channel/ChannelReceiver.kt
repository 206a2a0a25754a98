/*
 * Receiving side of a channel: suspending receive, non-blocking poll, cancellation and iteration.
 */
package app.channel

import java.util.concurrent.CancellationException

interface ChannelReceiver<out E> {
    suspend fun receive(): E
    fun cancel(cause: CancellationException?)
    fun pollElement(): Any?
    operator fun iterator(): ChannelIterator<E>
}
