/*
 * Sealed type whose one case carries a previous PIN as its digit list.
 */
package ui.authorization

sealed class CancelAuthorization {
  data class Pin(val oldPin: List<Int>) : CancelAuthorization()
}
