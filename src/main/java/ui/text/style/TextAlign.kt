package ui.text.style

/**
 * Specifies the alignment of text.
 */
@kotlin.jvm.JvmInline
value class TextAlign private constructor(@Suppress("unused") private val value: Int) {
    /**
     * Each code must stay unique, because equality and toString compare only the wrapped Int.
     */
    companion object {
        /**
         * Lines are aligned to the left.
         */
        val Left: TextAlign = TextAlign(1)

        /**
         * Lines are aligned to the right.
         */
        val Right: TextAlign = TextAlign(2)

        /**
         * Lines are centered.
         */
        val Center: TextAlign = TextAlign(3)

        /**
         * Lines are justified.
         */
        val Justify = TextAlign(4)

        /**
         * Lines are aligned to the start.
         */
        val Start = TextAlign(5)

        /**
         * Lines are aligned to the end.
         */
        val End = TextAlign(6)
    }

    /**
     * The else branch is required because when over a value class is never exhaustive, even though
     * the private constructor allows only codes 1..6.
     */
    override fun toString() =
        when (this) {
            Left -> "Left"
            Right -> "Right"
            Center -> "Center"
            Justify -> "Justify"
            Start -> "Start"
            End -> "End"
            else -> "Invalid"
        }
}
