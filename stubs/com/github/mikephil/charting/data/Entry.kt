// Stand-in for the chart library's Entry and PieEntry: one value of a chart (for a pie, one slice).
package com.github.mikephil.charting.data

open class Entry(val y: Float)

class PieEntry @JvmOverloads constructor(value: Float, val label: String? = null) : Entry(value) {
    val value: Float
        get() = y
}
