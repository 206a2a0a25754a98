/*
 * Sealed new-PIN steps; Second keeps the first entry beside the repeat.
 */
package ui.authorization

sealed class NewPin {
    data class First(val firstPin: List<Int>) : NewPin()
    data class Second(val firstPin: List<Int>, val secondPin: List<Int>) : NewPin()
}
