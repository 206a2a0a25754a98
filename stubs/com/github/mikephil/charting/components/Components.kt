// Stand-in for the chart library's Description and Legend: parts of a chart that can be switched off.
package com.github.mikephil.charting.components

class Description {
    var isEnabled = true
}

class Legend {
    var isEnabled = true
}
