/*
 * Positional forms of the app.ui2 view helpers gathered in an object, so callers write
 * ViewUtils.name(view, ...); each member forwards one call, except hideLoading, which looks up a
 * view first.
 */
package app.ui2

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import sk.zse.drive.R

/**
 * The helpers of ViewUtils.kt for the callers that pass the view as the first argument.
 */
object ViewUtils {
    fun getActivity(view: View) = view.getHostActivity()
    fun closeScreen(view: View) = view.finishActivity()
    /**
     * As object members these do not clash with the top-level getString forms of the package.
     */
    fun getString(view: View, @StringRes resId: Int) = view.getStringRes(resId)
    fun getStringRes(view: View, @StringRes resId: Int) = view.getStringRes(resId)
    fun getFormattedString(view: View, @StringRes resId: Int, vararg params: Any) = view.getFormattedString(resId, *params)
    fun getSharedPreferences(view: View): SharedPreferences = view.getPreferences()
    fun dpToPx(view: View, dp: Int) = view.dpToPx(dp)
    fun getNavigationBarHeight(view: View) = view.navigationBarHeight()
    fun isVisible(view: View) = view.isVisible
    /**
     * Returns the opposite of isVisible without changing the view; the caller applies it.
     */
    fun toggledVisibility(view: View) = !view.isVisible
    fun setVisible(view: View, visible: Boolean) = view.setVisibleIf(visible)
    fun setDividerVisible(view: View, visible: Boolean) = view.setVisibleIf(visible)
    fun hide(view: View) = view.setGone()
    fun setText(editText: EditText, text: String) = editText.setTextEditable(text)
    fun readText(editText: EditText) = editText.getTextString()
    fun setTextColorRes(textView: TextView, @ColorRes colorRes: Int) = textView.setTextColorRes(colorRes)
    fun showSnackbar(coordinator: CoordinatorLayout, message: String) = coordinator.showSnackbarText(message)

    /** Hides the registration form's progress view. */
    fun hideLoading(rootView: View) {
        // When rootView holds no register_progress view, findViewById returns null and the safe
        // call does nothing.
        rootView.findViewById<View>(R.id.register_progress)?.setGone()
    }
}
