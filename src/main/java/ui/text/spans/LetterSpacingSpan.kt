package ui.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A character style span that applies custom letter spacing to the text.
 *
 * @param spacing The letter spacing value in ems
 */
class LetterSpacingSpan(private val spacing: Float) : MetricAffectingSpan() {
    /**
     * Overwrites outer spacing instead of adding to it; the value is in ems.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.letterSpacing = spacing
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.letterSpacing = spacing
    }
}
