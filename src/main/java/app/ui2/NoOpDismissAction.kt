/*
 * Do-nothing callback, the default onDismiss of createAlertDialog.
 */
package app.ui2

object NoOpDismissAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
