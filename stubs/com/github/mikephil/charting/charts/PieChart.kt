// Stand-in for the chart library's PieChart: a View that keeps its PieData and draws plain slices
// (from 12 o'clock, clockwise, in the data set's colours, separated by the slice space). A tap on a
// slice, or selectSlice(index), selects it and calls the value-selected listener; a second tap on it,
// or selectSlice(null), clears the selection. There is no animation: animateY just redraws.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Draws the slices of data on each draw and maps a tap's angle back to a slice; unlike the
 * library's chart, it ignores isRotationEnabled and draws no centre hole, legend, description or
 * value labels.
 */
class PieChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var data: PieData? = null
        set(value) {
            field = value
            selected = null
            invalidate()
        }
    var isRotationEnabled = true
    val description = Description()
    val legend = Legend()

    /** The index of the selected slice, if any. */
    var selected: Int? = null
        private set

    private var listener: OnChartValueSelectedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    fun setOnChartValueSelectedListener(listener: OnChartValueSelectedListener?) {
        this.listener = listener
    }

    fun animateY(durationMillis: Int, easing: Easing.EasingOption) = invalidate()

    fun selectSlice(index: Int?) {
        val entries = data?.dataSet?.entries.orEmpty()
        selected = index?.takeIf { it in entries.indices }
        invalidate()
        val chosen = selected
        if (chosen == null) listener?.onNothingSelected()
        else listener?.onValueSelected(entries[chosen], Highlight(chosen.toFloat(), 0))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val set = data?.dataSet ?: return
        val total = set.entries.sumOf { it.value.toDouble() }.toFloat()
        if (total <= 0f) return
        layoutOval()
        var start = -90f
        set.entries.forEachIndexed { i, entry ->
            val sweep = entry.value / total * 360f
            paint.color = set.getColors().getOrElse(i % maxOf(1, set.getColors().size)) { Color.GRAY }
            paint.alpha = if (selected == null || selected == i) 255 else 140
            // The slice space is subtracted from each sweep as degrees, whereas the library takes
            // it in dp.
            canvas.drawArc(oval, start, maxOf(0f, sweep - set.getSliceSpace()), true, paint)
            start += sweep
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) return true
        if (event.action != MotionEvent.ACTION_UP) return false
        val index = sliceAt(event.x, event.y)
        selectSlice(if (index == selected) null else index)
        performClick()
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun layoutOval() {
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        oval.set(left, top, left + size, top + size)
    }

    private fun sliceAt(x: Float, y: Float): Int? {
        val set = data?.dataSet ?: return null
        val total = set.entries.sumOf { it.value.toDouble() }.toFloat()
        layoutOval()
        if (total <= 0f || hypot(x - oval.centerX(), y - oval.centerY()) > oval.width() / 2) return null
        val angle = (Math.toDegrees(atan2((y - oval.centerY()).toDouble(), (x - oval.centerX()).toDouble())).toFloat() + 450f) % 360f
        var end = 0f
        set.entries.forEachIndexed { i, entry ->
            end += entry.value / total * 360f
            if (angle < end) return i
        }
        return set.entries.lastIndex
    }
}
