package app.channel

import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException

@Suppress("UNCHECKED_CAST")
internal open class BufferedSendChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractSendChannel<E>(onUndeliveredElement) {

    protected final override val isEmptyInternal get() = true

    protected final override val isFullInternal get() = true


    // The completion logic
    override fun completeClose(element: Any?, closed: ClosedChannel<*>) {
        // Callback failures are collected here and rethrown once at the end, so one failing
        // onUndeliveredElement does not stop the remaining senders from being resumed.
        var undeliveredElementException: UndeliveredElementException? = null
        when {
            element == null -> {}
            // list, walked from the last entry to the first
            element is ArrayList<*> -> for (i in element.indices.reversed()) {
                val sendOp = element[i] as SendRequest
                // A ClosedSend entry has no suspended sender to resume, so its element goes to
                // onUndeliveredElement instead.
                if (sendOp is ChannelSelect.ClosedSend) undeliveredElementException =
                        onUndeliveredElement?.callUndeliveredElementCatchingException(sendOp.element as E, undeliveredElementException)
                else sendOp.resumeWithClosed(closed)
            }
            // single element
            else -> when {
                element is ChannelSelect.ClosedSend -> onUndeliveredElement?.let {
                    undeliveredElementException = it.callUndeliveredElementCatchingException(element.element as E, undeliveredElementException)
                }
                else -> (element as SendRequest).resumeWithClosed(closed)
            }
        }
        // Rethrown only after every entry has been handled.
        undeliveredElementException?.let { throw it }
    }

    override fun offerInternal(element: E): Any {
        // retried as long as buffering meets a receiver that is neither missing nor closed
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === ChannelSentinels.SUCCESS -> return ChannelSentinels.SUCCESS
                // FAILED does not return; it falls through to buffering the element below.
                result === ChannelSentinels.FAILED -> {}
                result is ClosedChannel<*> -> return result
                else -> error("Invalid offerInternal result $result")
            }
            // A null result means the element was buffered, a closed marker ends the loop, and a
            // receiver that came in meanwhile retries the offer.
            val receive = sendBuffered(element) ?: return ChannelSentinels.SUCCESS
            if (receive is ClosedChannel<*>) return receive
        }
    }
}
