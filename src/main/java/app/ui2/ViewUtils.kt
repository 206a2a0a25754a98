/*
 * Extension helpers for Android views. They cover visibility toggles, intent extras with
 * fallbacks, snackbars, dp/px conversion, tinting and RxJava adapters for text changes and loading
 * state. Many helpers go through getHostActivity to set results, finish, read intent extras, show
 * the keyboard or check the lifecycle. So they need the view's context to be an AppCompatActivity,
 * or a ContextWrapper whose direct base context is one; otherwise the cast throws.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observable
import app.http.AttachedViewObserver
import app.http.Result2
import app.api.ApiError

val View.isVisible: Boolean
  get() = visibility == View.VISIBLE

val View.isHidden: Boolean
  get() = visibility != View.VISIBLE

/**
 * Finds the top of a view relative to another ancestor view in the hierarchy.
 */
fun View.getTopRelativeTo(rootView: View): Int {
  // Recurses up the parents, adding each top offset until the direct parent is rootView. rootView
  // must be an ancestor, or the walk reaches a non-View parent and the cast fails. Example: a view
  // with top 10 inside a parent with top 30 whose parent is rootView gives 10 + 30 = 40.
  return if (parent === rootView) {
    top
  } else {
    top + (parent as View).getTopRelativeTo(rootView)
  }
}

/** Executes [config] to generate an [Intent] that is then set as the result of the host activity. */
fun View.setResultWithIntent(config: Intent.() -> Unit) {
  val activity = getHostActivity()
  val intent = Intent().apply(config)
  // Only sets RESULT_OK with the built intent; the activity keeps running until something finishes
  // it.
  activity.setResult(Activity.RESULT_OK, intent)
}

/** Calls [EditText.setText] using [TextView.BufferType.EDITABLE]. */
fun EditText.setTextEditable(value: String) {
  setText(value, TextView.BufferType.EDITABLE)
}

/** Shows the soft input (keyboard) associated with this view. */
fun View.showSoftInput(
  requestFocus: Boolean
) {
  // Focus is requested first because the input method is asked to show for this view.
  if (requestFocus) requestFocus()
  getInputMethodManager(getHostActivity()).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.getActionBarHeight(): Int {
  val tv = TypedValue()
  // Resolves the theme's action bar size and converts its complex dimension to pixels. If the
  // attribute is missing, it falls back to 64 dp converted with dpToPx.
  return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
    TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
  } else {
    dpToPx(64)
  }
}

fun View.setGone() {
  visibility = View.GONE
}

fun View.setGoneIf(gone: Boolean) {
  // Unlike setGoneIf, setVisibleIf hides with GONE, so a hidden view takes no layout space;
  // setInvisibleIf keeps the space.
  visibility = if (gone) View.GONE else View.VISIBLE
}

fun View.setInvisible() {
  visibility = View.INVISIBLE
}

fun View.setInvisibleIf(invisible: Boolean) {
  visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

fun View.setVisible() {
  visibility = View.VISIBLE
}

fun View.setVisibleIf(visible: Boolean) {
  visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisible(visible: Boolean) = setVisibleIf(visible)

fun View.getColor(color: Int): Int {
  return ContextCompat.getColor(this.context, color)
}

fun View.getDrawable(id: Int): Drawable {
  // The !! throws if the drawable cannot be loaded.
  return ContextCompat.getDrawable(this.context, id)!!
}

fun View.finishActivity() {
  getHostActivity().finish()
}

fun View.getHostActivity(): AppCompatActivity {
  return context.let { if (it is Activity) it else (it as ContextWrapper).baseContext } as AppCompatActivity
}

fun View.getActivity() = getHostActivity()

fun activityOf(view: View) = view.getHostActivity()

fun EditText.getTextString(): String {
  return text.toString()
}

fun View.getPreferences(): SharedPreferences {
  return defaultPreferences(context)
}

fun View.getSecondaryPreferences(): SharedPreferences {
  return securedPreferences(context)
}

fun View.getBooleanExtra(key: String, fallback: Boolean): Boolean {
  // hasExtra decides when the fallback is used. If the key is present but holds another type,
  // getBooleanExtra returns its default false instead.
  return if (getHostActivity().intent.hasExtra(key)) {
    getHostActivity().intent.getBooleanExtra(key, false)
  } else {
    fallback
  }
}

fun View.getStringExtra(key: String, fallback: String? = null): String? {
  return if (getHostActivity().intent.hasExtra(key)) {
    getHostActivity().intent.getStringExtra(key)
  } else {
    fallback
  }
}

fun View.getIntExtra(key: String, fallback: Int?): Int? {
  return if (getHostActivity().intent.hasExtra(key)) {
    // As with booleans, a present extra of another type yields 0, not the fallback.
    getHostActivity().intent.getIntExtra(key, 0)
  } else {
    fallback
  }
}

fun EditText.setOnImeDoneAction(action: () -> Unit) {
  setOnEditorActionListener { view, actionId, event ->
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      // Returns true only for the Done action, consuming it; other actions return false so default
      // handling continues.
      action()
      return@setOnEditorActionListener true
    }
    return@setOnEditorActionListener false
  }
}

/** Combines all the [states] into one using [combineLatest] and updates [loadingView]'s visibility. */
fun <A> AttachedViewObserver.bindLoadingState(loadingView: View, states: List<Observable<out Result2<ApiError, A>>>) {
  // combineLatest emits only after every source has emitted at least once, then on each later
  // change. The loading view is shown while any state is Pending. An empty list emits nothing, so
  // the view keeps its current visibility.
  bind(
    Observable.combineLatest(states) { it.toList() }
  ) { statesList ->
    loadingView.setVisibleIf(statesList.any { it is Result2.Pending })
  }
}

fun CoordinatorLayout.showSnackbarWhenResumed(@StringRes messageId: Int, isLong: Boolean = true) {
  // When the activity is below RESUMED, the snackbar is skipped, not queued.
  if (getHostActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
    Snackbar
        .make(
            this,
            context.resources.getString(messageId),
            if (isLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
        )
        .show()
  }
}

fun CoordinatorLayout.showSnackbarTextWhenResumed(messageText: String, isLong: Boolean = true) {
  if (getHostActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
    Snackbar
        .make(
            this,
            messageText,
            if (isLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
        )
        .show()
  }
}

/**
 * Unlike the WhenResumed variants, this shows the snackbar whatever the lifecycle state.
 */
fun CoordinatorLayout.showSnackbar(@StringRes messageId: Int, isLong: Boolean = true) {
  Snackbar
      .make(
          this,
          context.resources.getString(messageId),
          if (isLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
      )
      .show()
}

fun CoordinatorLayout.showSnackbarText(messageText: String, isLong: Boolean = true) {
  Snackbar
      .make(
          this,
          messageText,
          if (isLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
      )
      .show()
}

fun View.getStringRes(@StringRes resId: Int): String = resources.getString(resId)

fun View.getFormattedString(@StringRes resId: Int, vararg params: Any): String =
  resources.getString(resId).format(*params)

fun View.dpToPx(dp: Int): Int {
  val displayMetrics = resources.displayMetrics
  // The factor is densityDpi / 160. At 480 dpi, 64 dp becomes 64 × 3 = 192 px, and fractions are
  // truncated.
  return (dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
}

val TextView.textChanges: Observable<String>
  get() = Observable.create { emitter ->
    val watcher = object : TextWatcher {
      override fun afterTextChanged(editable: Editable) {
        // Emits the full text after each change; nothing is emitted on subscribe until the text
        // changes.
        emitter.onNext(editable.toString())
      }

      override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

      override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
    }
    this@textChanges.addTextChangedListener(watcher)
    // Disposing the subscription takes the watcher off the view.
    emitter.setCancellable { this@textChanges.removeTextChangedListener(watcher) }
  }

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
  setTextColor(ContextCompat.getColor(context, colorRes))
}

fun View.pxToDp(px: Int): Int {
  val displayMetrics = resources.displayMetrics
  // Inverse of dpToPx, with truncation: at 480 dpi, 100 px gives 33 dp.
  return (px / (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
}

fun Drawable.tintDrawable(@ColorRes colorRes: Int, context: Context) {
  // mutate lets the filter stay on this drawable rather than on others that share its constant
  // state.
  mutate()
  colorFilter = (PorterDuffColorFilter(
      ContextCompat.getColor(context, colorRes),
      PorterDuff.Mode.SRC_IN
  ))
}

fun ImageView.tintImage(@ColorRes colorRes: Int, context: Context) {
  // SRC_IN keeps the image's alpha but replaces every colour with the resolved one.
  colorFilter = PorterDuffColorFilter(
      ContextCompat.getColor(context, colorRes),
      PorterDuff.Mode.SRC_IN
  )
}

fun ImageView.setTintColorRes(@ColorRes colorRes: Int) {
  // setColorFilter with an int uses SRC_ATOP, unlike tintImage's SRC_IN, and resolves the colour
  // via View.getColor.
  setColorFilter(getColor(colorRes))
}

fun Context.tintViews(@ColorRes colorRes: Int, vararg views: View) {
  for (view in views) {
    // ImageViews get a colour filter, TextViews (including subclasses such as EditText) get a text
    // colour, and any other view gets a solid background colour.
    when (view) {
      is ImageView ->
        view.tintImage(colorRes, this)
      is TextView ->
        view.setTextColorRes(colorRes)
      else -> view.setBackgroundColor(ContextCompat.getColor(this, colorRes))
    }
  }
}
