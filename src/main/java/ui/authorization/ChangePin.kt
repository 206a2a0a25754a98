/*
 * Sealed PIN-change steps; each later state keeps the digit lists entered before it.
 */
package ui.authorization

sealed class ChangePin {
    data class OldPass(val oldPin: List<Int>) : ChangePin()
    data class First(val oldPin: List<Int>, val firstPin: List<Int>) : ChangePin()
    data class Second(val oldPin: List<Int>, val firstPin: List<Int>, val secondPin: List<Int>) :
        ChangePin()
}
