package ui2

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.LayoutRes
import app.ui2.dpToPx
import app.ui2.openMap
import app.ui2.setContentLayout
import app.ui2.setVisibleIf
import app.ui2.staticMapUrl

/*
 * Short forms of app.ui2 helpers, and a few helpers of this package's own.
 */

/** Sets the activity's content to layout and binds it with binder; see app.ui2.setContentLayout. */
fun Activity.bindLayout(@LayoutRes layout: Int, binder: (View) -> Unit) = setContentLayout(layout, binder)

fun View.showIf(visible: Boolean) = setVisibleIf(visible)
fun View.sizeInPx(dp: Int): Int = dpToPx(dp)

/** This many pixels in dp, at the display's density. */
fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

fun mapImageUrl(latitude: Double, longitude: Double, apiKey: String): String = staticMapUrl(latitude, longitude, apiKey)

fun openMap(context: Context, latitude: Double, longitude: Double, title: String) = context.openMap(latitude, longitude, title)
