/*
 * Send channel whose internal full and empty checks are both fixed to true.
 */
package app.channel

internal open class RendezvousSendChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractSendChannel<E>(onUndeliveredElement) {

    protected final override val isFullInternal get() = true

    protected final override val isEmptyInternal get() = true
}
