package ui.text.style

/**
 * Specifies the directional flow of text.
 */
@kotlin.jvm.JvmInline
value class TextDirection private constructor(@Suppress("unused") private val value: Int) {
    /**
     * Codes must stay distinct, since equality and toString depend only on the wrapped Int.
     */
    companion object {
        /**
         * Left to right.
         */
        val Ltr = TextDirection(1)

        /**
         * Right to left.
         */
        val Rtl = TextDirection(2)

        /**
         * Direction taken from the content.
         */
        val Content = TextDirection(3)

        /**
         * Direction taken from the content, otherwise left to right.
         */
        val ContentOrLtr = TextDirection(4)

        /**
         * Direction taken from the content, otherwise right to left.
         */
        val ContentOrRtl = TextDirection(5)
    }

    /**
     * Matches by wrapped value; else is required because the compiler cannot prove only codes 1..5
     * exist.
     */
    override fun toString(): String {
        return when (this) {
            Ltr -> "Ltr"
            Rtl -> "Rtl"
            Content -> "Content"
            ContentOrLtr -> "ContentOrLtr"
            ContentOrRtl -> "ContentOrRtl"
            else -> "Invalid"
        }
    }
}
