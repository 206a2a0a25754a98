// Stand-in for the chart library's PieData: the one data set a pie chart shows.
package com.github.mikephil.charting.data

class PieData(val dataSet: PieDataSet)
