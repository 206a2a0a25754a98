package app.ui2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.CycleInterpolator
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.http.AttachedViewObserver
import app.http.Result2
import app.http.observeWhileAttached
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observable
import sk.zse.drive.R

/*
 * Screen metrics, animations, keyboard, dialogs and progress bindings the screens share.
 */

// Screen metrics, in pixels.
fun Activity.screenWidth(): Int = resources.displayMetrics.widthPixels
fun Activity.screenHeight(): Int = resources.displayMetrics.heightPixels
fun Activity.getDisplayHeight(): Int = screenHeight()
fun View.screenWidth(): Int = resources.displayMetrics.widthPixels
fun View.screenHeight(): Int = resources.displayMetrics.heightPixels

/** Height of the system navigation bar, or 0 when the system has none. */
fun View.navigationBarHeight(): Int {
    val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

/** The bottom system inset of the window (the navigation bar), or its nominal height before attach. */
@Suppress("DEPRECATION")
val View.bottomInset: Int get() = rootWindowInsets?.systemWindowInsetBottom ?: navigationBarHeight()

/** Height of the part of this view that is on screen. */
fun View.visibleHeight(): Int = Rect().let { if (getGlobalVisibleRect(it)) it.height() else 0 }

/** Scroll step that moves a target from the top to the middle of a visible height. */
fun Int.scrollOffsetFor(): Int = -this / 2

// Animations.
fun View.animateRotation(degrees: Float) {
    animate().rotation(degrees).setDuration(300).start()
}

@JvmName("animateRotationOf")
fun animateRotation(view: View, degrees: Float) = view.animateRotation(degrees)

fun View.rotate(degrees: Float) = animateRotation(degrees)

/** The animator runs on the next frame; a caller may still add an end action to it. */
fun View.animateTranslationY(px: Int, durationMs: Long): ViewPropertyAnimator =
    animate().translationY(px.toFloat()).setDuration(durationMs)

/** A short horizontal shake, as for a wrong PIN. */
fun View.shake() {
    animate().translationX(dpToPx(8).toFloat()).setInterpolator(CycleInterpolator(3f)).setDuration(400)
        .withEndAction { translationX = 0f }.start()
}

// Keyboard and text.
fun View.hideKeyboard() {
    context.getInputMethodManager().hideSoftInputFromWindow(windowToken, 0)
}

fun EditText.setPasswordVisibility(visible: Boolean) {
    transformationMethod = if (visible) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
    setSelection(text.length)
}

// Snackbars.
/** A snackbar for a message that may be missing (the error descriptions): missing shows empty. */
fun CoordinatorLayout.showSnackbar(message: String?, isLong: Boolean = true) = showSnackbarText(message.orEmpty(), isLong)
fun CoordinatorLayout.showSnackBar(message: String, isLong: Boolean = true) = showSnackbarText(message, isLong)
fun CoordinatorLayout.snackbar(message: String, isLong: Boolean = true) = showSnackbarText(message, isLong)
fun CoordinatorLayout.showSnackbarRes(@StringRes messageId: Int, isLong: Boolean = true) = showSnackbar(messageId, isLong)

/** A snackbar that stays until dismissed when isIndefinite, else a long one. */
fun CoordinatorLayout.showPersistentSnackbar(message: String, isIndefinite: Boolean) {
    Snackbar.make(this, message, if (isIndefinite) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG).show()
}

// Dialogs.
/**
 * createAlertDialog with more names for its parameters. Its title and message are CharSequence and
 * its callbacks nullable, so a call that fits both forms takes the one in ContextUtilsKt.kt.
 */
fun Context.createAlertDialog(
    title: CharSequence? = null,
    message: CharSequence? = null,
    view: View? = null,
    text: CharSequence? = null,
    body: CharSequence? = null,
    positiveText: String? = null,
    positiveButton: String? = null,
    positiveButtonText: String? = null,
    positiveMessage: String? = null,
    negativeText: String? = null,
    negativeButton: String? = null,
    negativeButtonText: String? = null,
    negativeMessage: String? = null,
    cancellable: Boolean = true,
    showButtons: Boolean = true,
    onPositive: ((DialogInterface) -> Unit)? = null,
    okListener: ((DialogInterface) -> Unit)? = null,
    onPositiveButtonPressed: ((DialogInterface) -> Unit)? = null,
    positiveHandler: ((DialogInterface) -> Unit)? = null,
    positiveCallback: ((DialogInterface) -> Unit)? = null,
    onPositiveClick: ((DialogInterface) -> Unit)? = null,
    onClick: ((DialogInterface) -> Unit)? = null,
    pos: ((DialogInterface) -> Unit)? = null,
    negativeButtonCallback: ((DialogInterface) -> Unit)? = null,
    neg: ((DialogInterface) -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onShow: (() -> Unit)? = null,
): AlertDialog = createAlertDialog(
    title = title?.toString(),
    message = (message ?: text ?: body)?.toString(),
    view = view,
    positiveText = (positiveText ?: positiveButton ?: positiveButtonText ?: positiveMessage).takeIf { showButtons },
    negativeText = (negativeText ?: negativeButton ?: negativeButtonText ?: negativeMessage).takeIf { showButtons },
    cancelable = cancellable,
    showKeyboard = false,
    onPositive = onPositive ?: okListener ?: onPositiveButtonPressed ?: positiveHandler ?: positiveCallback
        ?: onPositiveClick ?: onClick ?: pos ?: NoOpPositiveListener,
    onNegative = negativeButtonCallback ?: neg ?: NoOpNegativeListener,
    onDismiss = onDismiss ?: NoOpDismissAction,
    onShow = onShow ?: NoOpShowAction,
)

fun createAlertDialog(
    context: Context,
    title: CharSequence? = null,
    message: CharSequence? = null,
    positiveButton: String? = null,
    positiveButtonText: String? = null,
    cancellable: Boolean = true,
    positiveHandler: ((DialogInterface) -> Unit)? = null,
) = context.createAlertDialog(
    title = title, message = message, positiveButton = positiveButton ?: positiveButtonText,
    cancellable = cancellable, positiveHandler = positiveHandler,
)

fun Context.showAlertDialog(
    title: CharSequence? = null,
    message: CharSequence? = null,
    body: CharSequence? = null,
    positiveText: String? = null,
    positiveButton: String? = null,
    positiveMessage: String? = null,
    negativeText: String? = null,
    negativeButton: String? = null,
    negativeMessage: String? = null,
    onPositive: ((DialogInterface) -> Unit)? = null,
    onPositiveClick: ((DialogInterface) -> Unit)? = null,
    positiveCallback: ((DialogInterface) -> Unit)? = null,
    onNegative: ((DialogInterface) -> Unit)? = null,
) = createAlertDialog(
    title = title, message = message ?: body,
    positiveText = positiveText ?: positiveButton ?: positiveMessage,
    negativeText = negativeText ?: negativeButton ?: negativeMessage,
    onPositive = onPositive ?: onPositiveClick ?: positiveCallback,
    neg = onNegative,
)

fun showDialog(
    context: Context,
    title: String,
    message: String,
    positiveButtonText: String? = null,
    negativeButtonText: String? = null,
    onClick: (DialogInterface) -> Unit = NoOpPositiveListener,
) = context.createAlertDialog(title, message, positiveText = positiveButtonText, negativeText = negativeButtonText, onPositive = onClick)

/** A message with an OK button. */
fun Context.showMessageDialog(message: String) =
    createAlertDialog(message = message, positiveText = getStringResource(R.string.ok))

// Progress views bound to load states.
/**
 * Shows loadingView while the latest value of any of states is Pending.
 */
fun AttachedViewObserver.bindProgress(loadingView: View, states: List<Observable<*>>) =
    observeWhileAttached(Observable.combineLatest(states) { values -> values.any { it is Result2.Pending } }) { pending: Boolean ->
        loadingView.setVisibleIf(pending)
    }

fun AttachedViewObserver.bindVisibility(loadingView: View, states: List<Observable<*>>) = bindProgress(loadingView, states)
fun AttachedViewObserver.showLoading(loadingView: View, states: List<Observable<*>>) = bindProgress(loadingView, states)
fun AttachedViewObserver.showProgressWhileLoading(loadingView: View, states: List<Observable<*>>) = bindProgress(loadingView, states)

/** Shows a loading placeholder row. */
fun View.showLoading() = setVisible()

// Map images.
/**
 * The URL of a static map image centred on a place, with a marker on it.
 */
fun staticMapUrl(latitude: Double, longitude: Double, apiKey: String, width: Int = 640, height: Int = 320): String =
    "https://maps.googleapis.com/maps/api/staticmap?center=$latitude,$longitude&zoom=15&size=${width}x$height" +
        "&markers=$latitude,$longitude&key=$apiKey"
