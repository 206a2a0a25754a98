/*
 * Do-nothing callback, the default onCancel of createAlertDialog.
 */
package app.ui2

object NoOpCancelAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
