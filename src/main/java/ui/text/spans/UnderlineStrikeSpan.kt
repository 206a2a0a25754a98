package ui.text.spans

import android.text.TextPaint
import android.text.style.CharacterStyle

/**
 * A character style span that applies underline and strike-through to the text.
 * Combines both underline and strike-through functionality.
 */
class UnderlineStrikeSpan(
    private val underline: Boolean,
    private val strikeThrough: Boolean
) : CharacterStyle() {
    /**
     * Assigns both flags, so false clears decorations set by an outer span.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.isUnderlineText = underline
        textPaint.isStrikeThruText = strikeThrough
    }
}
