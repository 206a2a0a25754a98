// Stand-in for the chart library's Highlight: which value of which data set is selected (for a pie,
// x is the slice's index).
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val dataSetIndex: Int)
