package ui.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import kotlin.math.ceil

/**
 * A character style span that applies a baseline shift to the text.
 * Positive values move text up, negative values move text down.
 *
 * @param ratio The baseline shift ratio as a multiplier of the text's ascent
 */
open class BaselineShiftSpan(private val ratio: Float) : MetricAffectingSpan() {
    /**
     * Ascent is negative, so a positive ratio gives a negative shift and moves text up; "+="
     * stacks with other shift spans.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.baselineShift += ceil(textPaint.ascent() * ratio).toInt()
    }

    /**
     * Applied in measuring too so measured width and line height match what is drawn.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.baselineShift += ceil(textPaint.ascent() * ratio).toInt()
    }
}
