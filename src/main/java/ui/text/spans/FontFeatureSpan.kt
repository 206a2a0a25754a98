package ui.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A character style span that applies OpenType font features to the text.
 *
 * @param featureSettings The font feature settings string (e.g., "smcp" for small caps)
 */
class FontFeatureSpan(private val featureSettings: String) : MetricAffectingSpan() {
    /**
     * Replaces, not merges, any feature settings set by an enclosing span.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = featureSettings
    }

    /**
     * Kept identical to drawing, since features can change glyph widths.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = featureSettings
    }
}
