package ui.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A character style span that skews the text along the X axis.
 * Negative values lean the text to the right, positive values lean it to the left.
 *
 * @param skew The amount added to the paint's horizontal skew factor
 */
open class TextSkewSpan(private val skew: Float) : MetricAffectingSpan() {
    /**
     * Adds to skew from enclosing spans instead of replacing it.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.textSkewX += skew
    }

    /**
     * Measured too so text widths account for the skew.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.textSkewX += skew
    }
}
