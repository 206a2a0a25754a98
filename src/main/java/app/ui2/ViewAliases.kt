/*
 * Extension and positional aliases over app.ui2 helpers; none keeps state or needs a call order,
 * so changing a target helper changes every alias of it. Only clearErrors has logic of its own, a
 * recursive walk of the view tree.
 */
package app.ui2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout

/*
 * Short forms of the helpers of ViewUtils.kt, ContextUtilsKt.kt and ViewGroupExtKt.kt; each
 * forwards to the helper it names.
 */

// The host activity and closing it.
val View.activity: AppCompatActivity get() = getHostActivity()
/**
 * The property above and these three calls all return getHostActivity, so either form may be used.
 */
fun View.activity(): AppCompatActivity = getHostActivity()
fun View.activityOf(): AppCompatActivity = getHostActivity()
fun View.hostActivity(): AppCompatActivity = getHostActivity()
/**
 * contextOf does no lookup; the view's context need not be the activity.
 */
fun View.contextOf(): Context = context
fun View.closeScreen() = finishActivity()
fun View.dismissScreen() = finishActivity()
fun View.finish() = finishActivity()
fun closeActivity(view: View) = view.finishActivity()

/** The window's root view, where views outside this screen's layout (tabs, titles) live. */
fun rootOf(view: View): View = view.getHostActivity().window.decorView

// Visibility.
fun View.hide() = setGone()
/**
 * invisible maps to setInvisible while hide maps to setGone; choose by which of those the layout
 * needs.
 */
fun View.invisible() = setInvisible()
fun View.show() = setVisible()
fun View.visible() = setVisible()
fun View.visible(visible: Boolean) = setVisibleIf(visible)
/**
 * Assigning view.visible = x goes through setVisibleIf, the same as visible(x).
 */
var View.visible: Boolean
    get() = isVisible
    set(value) = setVisibleIf(value)
fun View.visibleIf(visible: Boolean) = setVisibleIf(visible)
/**
 * goneIf, goneWhen and setHidden take the opposite sense to visibleIf: true hides through
 * setGoneIf.
 */
fun View.goneIf(gone: Boolean) = setGoneIf(gone)
fun View.goneWhen(gone: Boolean) = setGoneIf(gone)
fun View.setHidden(hidden: Boolean) = setGoneIf(hidden)

/** Shows only the children with these ids and hides the others. */
fun ViewGroup.showChildOnly(vararg ids: Int) = setVisibleByIds(*ids)
val ViewGroup.children: List<View> get() = getChildViews()

// Strings.
fun View.getString(@StringRes resId: Int): String = getStringRes(resId)
/**
 * Without the JvmName, View.getString(resId) and getString(view, resId) would both compile to
 * getString(View, int) and clash.
 */
@JvmName("getStringOf")
fun getString(view: View, @StringRes resId: Int): String = view.getStringRes(resId)
fun View.string(@StringRes resId: Int): String = getStringRes(resId)
fun View.resString(@StringRes resId: Int): String = getStringRes(resId)
fun View.viewString(@StringRes resId: Int): String = getStringRes(resId)
fun View.stringResourceOf(@StringRes resId: Int): String = getStringRes(resId)
/**
 * With no args the plain string comes back; with args, e.g. stringOf(id, 3), the formatted one.
 */
fun View.stringOf(@StringRes resId: Int, vararg args: Any): String =
    if (args.isEmpty()) getStringRes(resId) else getFormattedString(resId, *args)
/**
 * No JvmName is needed: the receiver form takes a vararg array, so its JVM signature differs.
 */
fun stringOf(view: View, @StringRes resId: Int): String = view.getStringRes(resId)
fun Context.getStringForContext(@StringRes resId: Int): String = getStringResource(resId)

// Intent extras of the host activity.
fun View.stringExtra(key: String, fallback: String? = null): String? = getStringExtra(key, fallback)
fun View.argString(key: String, fallback: String? = null): String? = getStringExtra(key, fallback)
fun View.getExtraString(key: String, fallback: String? = null): String? = getStringExtra(key, fallback)
fun View.intentString(key: String, fallback: String? = null): String? = getStringExtra(key, fallback)
fun View.readExtra(key: String, fallback: String? = null): String? = getStringExtra(key, fallback)
/**
 * booleanExtra has no default, so each caller picks the answer for a missing extra.
 */
fun View.booleanExtra(key: String, fallback: Boolean): Boolean = getBooleanExtra(key, fallback)
fun View.resultOK(config: Intent.() -> Unit) = setResultWithIntent(config)
fun View.resultWith(config: Intent.() -> Unit) = setResultWithIntent(config)

// Preferences.
val View.preferences: SharedPreferences get() = getPreferences()
/**
 * The View forms call getPreferences and the Context forms getDefaultPreferences, two distinct
 * helpers.
 */
fun View.prefs(): SharedPreferences = getPreferences()
val Context.sharedPrefs: SharedPreferences get() = getDefaultPreferences()
fun Context.storage(): SharedPreferences = getDefaultPreferences()
fun getSecuredPreferences(context: Context): SharedPreferences = context.getSecuredPreferences()

// Sizes and colours.
fun View.dp(dp: Int): Int = dpToPx(dp)
fun View.viewDpToPx(dp: Int): Int = dpToPx(dp)
fun View.scrollOffset(rootView: View): Int = getTopRelativeTo(rootView)
fun View.color(@ColorRes colorRes: Int): Int = getColor(colorRes)
fun View.colorOf(@ColorRes colorRes: Int): Int = getColor(colorRes)
fun ImageView.tint(@ColorRes colorRes: Int) = setTintColorRes(colorRes)
/**
 * The drawable forms need a context to resolve the colour, since a drawable carries none.
 */
fun Drawable.tint(@ColorRes colorRes: Int, context: Context) = tintDrawable(colorRes, context)
fun Drawable.tintIcon(@ColorRes colorRes: Int, context: Context) = tintDrawable(colorRes, context)

/** Removes the image: Fresco's for a drawee, the drawable for a plain image view. */
fun ImageView.clear() = if (this is SimpleDraweeView) clearImage() else setImageDrawable(null)

// Edit texts.
fun EditText.textOf(): String = getTextString()
/**
 * The JvmName keeps this apart from EditText.textOf(), which also compiles to textOf(EditText).
 */
@JvmName("textOfOf")
fun textOf(editText: EditText): String = editText.getTextString()
fun EditText.textString(): String = getTextString()
fun EditText.setTextValue(value: String) = setTextEditable(value)
fun EditText.setTextString(value: String) = setTextEditable(value)
fun EditText.setOnDoneAction(action: () -> Unit) = setOnImeDoneAction(action)

/** Clears the error of every text input layout under view. */
fun clearErrors(view: View) {
    // A TextInputLayout is also a ViewGroup, so after its error is cleared its children are still
    // walked.
    if (view is TextInputLayout) view.error = null
    // Recursion ends at views that are not groups; its depth equals the depth of the tree.
    if (view is ViewGroup) view.getChildViews().forEach { clearErrors(it) }
}
