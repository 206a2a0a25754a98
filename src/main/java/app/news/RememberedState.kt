/*
 * Holds either nothing or one remembered URL string.
 */
package app.news

sealed class RememberedState {
    object Forgotten : RememberedState()
    data class Remembered(val url: String) : RememberedState()

}
