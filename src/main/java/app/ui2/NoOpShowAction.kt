/*
 * Do-nothing callback, the default onShow of createAlertDialog.
 */
package app.ui2

object NoOpShowAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
