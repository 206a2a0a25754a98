package ui.text.style

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Specifies the text indentation.
 *
 * Not specifying a text-indent defaults to no indentation.
 *
 * @param firstLine The indent size which is applied on the first line of a paragraph.
 * @param restLine The indent size which is applied on the rest lines of a paragraph except the
 * first line.
 */
class TextIndent(
    val firstLine: TextUnit = 0.sp,
    val restLine: TextUnit = 0.sp,
) {
    /**
     * None equals any TextIndent built with default lengths, because equality compares the lengths
     * themselves.
     */
    companion object {
        /**
         * [TextIndent] for no indentation.
         */
        val None: TextIndent = TextIndent()
    }

    /**
     * Two separately built indents with equal firstLine and restLine compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextIndent) return false

        if (firstLine != other.firstLine) return false
        if (restLine != other.restLine) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal indents always hash alike.
     */
    override fun hashCode(): Int {
        var result = firstLine.hashCode()
        result = 31 * result + restLine.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextIndent(firstLine=$firstLine, restLine=$restLine)"
    }
}
