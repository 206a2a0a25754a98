/*
 * Switch callback that only copies the new position into the shared state and dispatches nothing.
 */
package app.ui.invoice

import androidx.compose.runtime.MutableState

internal class InvoiceSwitchListener(val value: MutableState<Boolean>) : (Boolean) -> Unit {
  override fun invoke(newValue: Boolean) {
    value.value = newValue
  }
}
