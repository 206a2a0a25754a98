package extensions

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.http.AttachedViewObserver
import app.ui2.bindProgress
import app.ui2.createAlertDialog
import app.ui2.dpToPx
import app.ui2.getChildViews
import app.ui2.getHostActivity
import app.ui2.getStringExtra
import app.ui2.getTextString
import app.ui2.isVisible
import app.ui2.loadImage
import app.ui2.setContentLayout
import app.ui2.setGone
import app.ui2.setImageLink
import app.ui2.setResourceImage
import app.ui2.setVisibleIf
import app.ui2.showSnackbarText
import app.ui2.showToast
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable
import ui.LoginActivity

/*
 * Short forms of app.ui2 helpers, and a few helpers of this package's own.
 */

/** Sets the activity's content to layout and binds it with binder; see app.ui2.setContentLayout. */
fun Activity.contentView(@LayoutRes layout: Int, binder: (View) -> Unit) = setContentLayout(layout, binder)

fun View.requireActivity() = getHostActivity()
fun View.intentExtra(key: String, fallback: String? = null): String? = getStringExtra(key, fallback)

fun View.gone() = setGone()
fun View.setVisibleOrGone(visible: Boolean) = setVisibleIf(visible)
fun View.isVisible(): Boolean = isVisible
fun View.isDisplayed(): Boolean = isVisible
val ViewGroup.childViews: List<View> get() = getChildViews()
fun View.sizeOf(dp: Int): Int = dpToPx(dp)
fun EditText.textValue(): String = getTextString()

fun SimpleDraweeView.load(url: String, widthDp: Int?, heightDp: Int) = loadImage(url, widthDp, heightDp)
fun SimpleDraweeView.loadResource(@DrawableRes resId: Int) = setResourceImage(resId)
fun SimpleDraweeView.loadUrl(link: String) = setImageLink(link)

fun CoordinatorLayout.snack(message: String) = showSnackbarText(message)
fun View.showViewToast(message: String?) = showToast(message.orEmpty())

fun Context.showAlert(
    title: String? = null,
    message: String? = null,
    positiveText: String? = null,
    negativeText: String? = null,
    onPositive: (DialogInterface) -> Unit = {},
) = createAlertDialog(title, message, positiveText = positiveText, negativeText = negativeText, onPositive = onPositive)

/** Opens the login screen. */
fun Context.openLogin() = startActivity(Intent(this, LoginActivity::class.java))

fun AttachedViewObserver.bindLoading(loadingView: View, states: List<Observable<*>>) = bindProgress(loadingView, states)
fun AttachedViewObserver.showProgressWhile(loadingView: View, states: List<Observable<*>>) = bindProgress(loadingView, states)

// Animations.
/** Fades the view in from transparent and makes it visible. */
fun View.fadeIn() {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(300).start()
}

/** Fades the view out and then removes it from the layout. */
fun View.fadeOut() {
    animate().alpha(0f).setDuration(300).withEndAction { visibility = View.GONE }.start()
}

fun View.showAnimated() = fadeIn()

/** Stops running animations and puts the view back at rest. */
fun View.stopAnimations() {
    animate().cancel()
    clearAnimation()
    rotation = 0f
}
