package ui.text.style

/**
 * Specifies the baseline shift of text as a multiplier.
 */
@kotlin.jvm.JvmInline
value class BaselineShift private constructor(private val multiplier: Float) {
    /**
     * Only these three multipliers can exist because the constructor is private; Subscript and
     * Superscript differ only in sign.
     */
    companion object {
        /**
         * Implies no baseline shift.
         */
        val None: BaselineShift = BaselineShift(0.0f)

        /**
         * Shift for subscript text.
         */
        val Subscript: BaselineShift = BaselineShift(-0.5f)

        /**
         * Shift for superscript text.
         */
        val Superscript: BaselineShift = BaselineShift(multiplier = 0.5f)
    }
}
