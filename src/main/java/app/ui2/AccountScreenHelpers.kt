package app.ui2

import android.view.View
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout

/** A snackbar for a message that may be missing (the error descriptions): missing shows empty. */
fun CoordinatorLayout.showSnackbar(message: String?, isLong: Boolean = true) = showSnackbarText(message.orEmpty(), isLong)

/** getString with format arguments, in the receiver and the positional form. */
@JvmName("getStringFormatted")
fun View.getString(@StringRes resId: Int, vararg formatArgs: Any): String = getFormattedString(resId, *formatArgs)

fun getString(view: View, @StringRes resId: Int, vararg formatArgs: Any): String = view.getFormattedString(resId, *formatArgs)
