package app.ui2

/**
 * Sizes that depend on the screen.
 */
object ActivityLayoutHelper {
    /** The width, in pixels, an image spanning the screen is decoded to: the screen width itself. */
    fun scale(px: Int): Int = px
}
