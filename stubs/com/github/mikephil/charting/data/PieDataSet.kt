// Stand-in for the chart library's PieDataSet: the slices of a pie with their colours, the gap
// between slices and whether values are written on them.
package com.github.mikephil.charting.data

class PieDataSet(val entries: List<PieEntry>, val label: String?) {
    private val colorList = mutableListOf<Int>()
    private var space = 0f
    private var valuesDrawn = true

    /** A function, not a property, so that a caller's own `colors` is not hidden inside `apply`. */
    fun getColors(): List<Int> = colorList

    /** Colours as ARGB ints, used in turn for the slices. */
    fun setColors(colors: List<Int>) {
        colorList.clear()
        colorList.addAll(colors)
    }

    fun setSliceSpace(degrees: Float) {
        space = degrees
    }

    fun getSliceSpace(): Float = space

    fun setDrawValues(enabled: Boolean) {
        valuesDrawn = enabled
    }

    fun isDrawValuesEnabled(): Boolean = valuesDrawn
}
