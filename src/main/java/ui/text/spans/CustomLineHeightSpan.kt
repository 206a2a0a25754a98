package ui.text.spans

import android.graphics.Paint
import android.text.style.LineHeightSpan
import kotlin.math.ceil

/**
 * A span that allows customizing line height.
 *
 * @param lineHeight Target line height in pixels
 */
class CustomLineHeightSpan(
    private val lineHeight: Int
) : LineHeightSpan {
    /**
     * Only ascent and descent change; top and bottom keep the font's values.
     */
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        top: Int,
        bottom: Int,
        fontMetrics: Paint.FontMetricsInt
    ) {
        val currentHeight = fontMetrics.descent - fontMetrics.ascent
        // A zero or inverted height would make the ratio infinite or negative, so metrics stay as
        // they are.
        if (currentHeight <= 0) return

        val ratio = lineHeight * 1f / currentHeight

        // Scale the descent proportionally; the ascent takes the rest of the target height
        fontMetrics.descent = ceil(fontMetrics.descent * ratio.toDouble()).toInt()
        // Example: ascent -16, descent 4, target 30; ratio 1.5, descent 6, ascent -24.
        fontMetrics.ascent = fontMetrics.descent - lineHeight
    }
}
