/*
 * Defines the two snack bar actions, one showing a given text and one dismissing it.
 */
package app.action

sealed class SnackBarMessage : Action() {
    data class ShowSnackBar(val text: String) : SnackBarMessage()

    object Dismiss : SnackBarMessage()
}
