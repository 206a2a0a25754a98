package ui.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A character style span that applies custom letter spacing relative to the text size and scale.
 *
 * @param spacing The letter spacing value in pixels
 */
class RelativeLetterSpacingSpan(private val spacing: Float) : MetricAffectingSpan() {
    override fun updateDrawState(textPaint: TextPaint) {
        applyRelativeSpacing(textPaint)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        applyRelativeSpacing(textPaint)
    }

    /**
     * Converts pixels to ems: 2px at textSize 20 and scale 1 gives 0.1.
     */
    private fun applyRelativeSpacing(paint: TextPaint) {
        val textSizeWithScale = (paint.textSize * paint.textScaleX)
        // Zero size would divide by zero, so the paint's existing spacing is kept.
        if (textSizeWithScale != 0f) {
            paint.letterSpacing = spacing / textSizeWithScale
        }
    }
}
