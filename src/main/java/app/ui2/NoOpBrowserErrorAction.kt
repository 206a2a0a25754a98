/*
 * Do-nothing callback, the default onError of openInViewActivity.
 */
package app.ui2

internal object NoOpBrowserErrorAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
