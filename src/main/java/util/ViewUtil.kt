package util

import android.content.Context
import android.location.LocationManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.annotation.DrawableRes
import androidx.core.location.LocationManagerCompat
import app.ui2.getDrawable
import app.ui2.openDirections
import app.ui2.setVisible

/*
 * Short forms of app.ui2 helpers, and a few helpers of this package's own.
 */

fun View.drawable(@DrawableRes id: Int) = getDrawable(id)
fun View.showView() = setVisible()
fun Context.navigate(latitude: Double, longitude: Double) = openDirections(latitude, longitude)

/** True when the device's location services are on. */
fun Context.isLocationEnabled(): Boolean =
    LocationManagerCompat.isLocationEnabled(getSystemService(Context.LOCATION_SERVICE) as LocationManager)

/** Turns the view round its centre until stopped. */
fun View.startSpinning() {
    startAnimation(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 1000
        repeatCount = Animation.INFINITE
        interpolator = LinearInterpolator()
    })
}
