/*
 * Do-nothing callback, the default onError of openUrl.
 */
package app.ui2

internal object NoOpErrorAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
