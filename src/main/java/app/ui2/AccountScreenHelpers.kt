package app.ui2

import android.view.View
import androidx.annotation.StringRes

/** getString with format arguments, in the receiver and the positional form. */
@JvmName("getStringFormatted")
fun View.getString(@StringRes resId: Int, vararg formatArgs: Any): String = getFormattedString(resId, *formatArgs)

fun getString(view: View, @StringRes resId: Int, vararg formatArgs: Any): String = view.getFormattedString(resId, *formatArgs)
