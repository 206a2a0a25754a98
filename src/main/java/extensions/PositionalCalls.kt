package extensions

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes
import app.ui2.tintViews

/** Tints the views with one colour, the context given first (the bottom bar's form). */
fun tintViews(context: Context, @ColorRes colorRes: Int, vararg views: View) = context.tintViews(colorRes, *views)
