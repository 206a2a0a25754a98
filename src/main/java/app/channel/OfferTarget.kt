/*
 * Contract for a non-suspending send attempt that returns an untyped result.
 */
package app.channel

internal interface OfferTarget<in E> {
    fun trySend(element: E): Any
}
