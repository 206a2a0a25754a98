// Stand-in for the chart library's Easing: the names of the animation curves the app asks for.
package com.github.mikephil.charting.animation

class Easing private constructor() {
    enum class EasingOption { Linear, EaseInOutQuad }
}
