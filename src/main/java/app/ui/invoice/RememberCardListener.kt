/*
 * Remember-card switch callback that writes the new position into the state shared with the
 * invoice screen.
 */
package app.ui.invoice

import androidx.compose.runtime.MutableState

internal class RememberCardListener(val rememberCard: MutableState<Boolean>) : (Boolean) -> Unit {
  override fun invoke(newValue: Boolean) {
    rememberCard.value = newValue
  }
}
