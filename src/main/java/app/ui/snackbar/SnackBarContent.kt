/*
 * Holds a parameterless composable that always renders the same fixed text label.
 */
package app.ui.snackbar

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object SnackBarContent {
    val content: @Composable () -> Unit = {
        Text(text = "Next")
    }
}
