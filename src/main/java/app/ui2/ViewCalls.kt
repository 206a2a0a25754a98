package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes

/*
 * Forms of this package's helpers that take the context, parent or view as an argument, and two
 * small view helpers.
 */

fun View.getColorResource(@ColorRes resId: Int): Int = context.getColorResource(resId)

fun defaultPreferences(context: Context): SharedPreferences = context.getDefaultPreferences()

fun securedPreferences(context: Context): SharedPreferences = context.getSecuredPreferences()

fun getInputMethodManager(context: Context): InputMethodManager = context.getInputMethodManager()

fun inflate(parent: ViewGroup, @LayoutRes id: Int): View = parent.inflate(id)

fun SharedPreferences.editPref(action: SharedPreferences.Editor.() -> SharedPreferences.Editor) = editPreferences(action)

/** The width of the display in pixels. */
fun View.displayWidth(): Int = resources.displayMetrics.widthPixels
