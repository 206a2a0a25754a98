/*
 * Extension helpers over Context, View, String and SharedPreferences for unit conversion,
 * preference access, resource and system-service lookup, dialogs, toasts and launching external
 * activities. Most are standalone wrappers. createAlertDialog is the central piece: it turns
 * optional texts and callbacks into a built, shown and restyled AlertDialog, and
 * showUnloggedDialog builds on it. URL opening chains parseUri into openInBrowser. Each launcher
 * either catches start failures into an onError callback or, in openDirections, lets them
 * propagate.
 */
package app.ui2

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Browser
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.onboarding.startWelcome
import sk.zse.drive.R
import app.http.fromHtmlCompat
import secure.prefs.SecurePreferences

/**
 * Scales by densityDpi over the 160 dpi baseline, then rounds; at 480 dpi, 16 dp gives 16 × 3.0 =
 * 48 px.
 */
fun Context.dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
    return Math.round(dp.toFloat() * density)
}

fun Context.getDefaultPreferences(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(this)
}

// Falls back to the plain default preferences when the secured store cannot be opened
fun Context.getSecuredPreferences(): SharedPreferences {
    // Any Throwable from opening the store, errors included, selects the fallback, and the caller
    // cannot tell which store it received.
    return try {
        SecurePreferences(this, "SecuredPreferences.xml")
    } catch (e: Throwable) {
        getDefaultPreferences()
    }
}

/**
 * The block runs with the new editor as receiver and must return an editor, normally the one from
 * a chained put call, which is then applied asynchronously; for example editPreferences {
 * putString(k, v) }.
 */
fun SharedPreferences.editPreferences(action: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
    val edit = edit()
    action.invoke(edit).apply()
}

fun Context.putPreferenceString(key: String, value: String) {
    getDefaultPreferences().edit().putString(key, value).apply()
}

fun Context.getPreferenceString(key: String): String? {
    val preferences = getDefaultPreferences()
    if (!preferences.contains(key)) {
        return null
    }
    return preferences.getString(key, null)
}

fun Context.getStringResource(@StringRes id: Int): String {
    return resources.getString(id)
}

fun Context.getColorResource(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(this, resId)
}

fun Context.getDimensionPx(@DimenRes resId: Int): Float {
    return resources.getDimension(resId)
}

fun Context.getNotificationManager(): NotificationManager {
    return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}


fun Context.getConnectivityManager(): ConnectivityManager {
    return getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}


fun Context.getInputMethodManager(): InputMethodManager {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}


/**
 * Builds, shows and returns a styled dialog. Each button is added only when its text is non-null,
 * and its callback receives the dialog. Title and message pass through fromHtmlCompat, and callers
 * get back a dialog that is already visible.
 */
fun Context.createAlertDialog(
    title: String? = null,
    message: String? = null,
    view: View? = null,
    positiveText: String? = null,
    negativeText: String? = null,
    neutralText: String? = null,
    cancelable: Boolean = true,
    showKeyboard: Boolean = false,
    onPositive: (DialogInterface) -> Unit = NoOpPositiveListener,
    onNegative: (DialogInterface) -> Unit = NoOpNegativeListener,
    onNeutral: (DialogInterface) -> Unit = NoOpNeutralListener,
    onDismiss: () -> Unit = NoOpDismissAction,
    onCancel: () -> Unit = NoOpCancelAction,
    onShow: () -> Unit = NoOpShowAction,
    paddingLeftDp: Int = 24,
): AlertDialog {

    val builder = AlertDialog.Builder(this)
    builder.setCancelable(cancelable)
    // Cancelling a dialog also dismisses it, so both onCancel and onDismiss can run for a single
    // close.
    builder.setOnCancelListener {
        onCancel.invoke()
    }
    builder.setOnDismissListener {
        onDismiss.invoke()
    }

    if (positiveText != null) {
        builder.setPositiveButton(positiveText, OnClickListener { dialog, _ ->
            onPositive.invoke(dialog)
        })
    }
    if (negativeText != null) {
        builder.setNegativeButton(negativeText, OnClickListener { dialog, _ ->
            onNegative.invoke(dialog)
        })
    }
    if (neutralText != null) {
        builder.setNeutralButton(neutralText, OnClickListener { dialog, _ ->
            onNeutral.invoke(dialog)
        })
    }
    if (title != null) {
        builder.setTitle(title.fromHtmlCompat())
    }
    if (message != null) {
        builder.setMessage(message.fromHtmlCompat())
    }
    if (view != null) {
        // Padding is left paddingLeftDp, top 20, right 24 and bottom 24 dp, converted with the
        // view's own context; the default gives 24/20/24/24.
        builder.setView(view, view.dpToPx(paddingLeftDp), view.dpToPx(20), view.dpToPx(24), view.dpToPx(24))
    }
    val dialog = builder.create()
    // The soft-input mode is set on the window before show() so the keyboard opens together with
    // the dialog.
    if (showKeyboard) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }
    dialog.setOnShowListener {
        onShow.invoke()
    }
    dialog.show()
    // Fonts are read from assets on every call. The message, title and all three button slots are
    // restyled only after show(), once the dialog's content views exist.
    val polo = Typeface.createFromAsset(assets, "fonts/polo_web-regular.ttf")
    val poloMedium = Typeface.createFromAsset(assets, "fonts/polo_web-medium.ttf")
    dialog.findViewById<TextView>(android.R.id.message)?.typeface = polo
    dialog.findViewById<TextView>(R.id.alertTitle)?.typeface = poloMedium
    val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    positive.setTextColor(positive.getColorResource(R.color.colorPrimary))
    positive.typeface = poloMedium
    val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
    negative.setTextColor(negative.getColorResource(R.color.colorPrimary))
    negative.typeface = poloMedium
    val neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
    neutral.setTextColor(neutral.getColorResource(R.color.colorPrimary))
    neutral.typeface = poloMedium
    return dialog
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun View.showToast(message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun String.parseUri(): Uri = if (startsWith("http://") || startsWith("https://")) {
    Uri.parse(this)
} else {
    Uri.parse("http://$this")
}

/**
 * Start failures, such as no activity handling the URI, are swallowed and reported only through
 * onError.
 */
fun Context.openInViewActivity(uri: Uri, onError: () -> Unit = NoOpBrowserErrorAction) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: Throwable) {
        onError.invoke()
    }
}


fun Context.openInBrowser(uri: Uri, onError: () -> Unit) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The package name lets a browser associate the page with this app, reusing its window for
        // later links.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName)
        startActivity(intent)
    } catch (e: Throwable) {
        onError.invoke()
    }
}

fun Context.openUrl(url: String, onError: () -> Unit = NoOpErrorAction) {
    val uri = url.parseUri()
    openInBrowser(uri, onError)
}


/**
 * Offers a login button that starts the welcome flow and a cancel button with the default no-op
 * listener, which leaves closing to the dialog.
 */
fun Context.showUnloggedDialog(): AlertDialog {
    val title = getStringResource(R.string.unlogged_title)
    val message = getStringResource(R.string.unlogged_message)
    val secondaryText = getStringResource(R.string.cancel)
    return createAlertDialog(
        title, message, positiveText = getStringResource(R.string.login),
        negativeText = secondaryText,
        onPositive = {
            startWelcome()
        }
    )
}

fun Context.openDirections(lat: Double, lon: Double) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setData(Uri.parse("http://maps.google.com/maps?&daddr=$lat,$lon&dirflg=d"))
    // NEW_TASK allows starting from a non-activity context; there is no catch here, so a failed
    // start throws to the caller.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

/**
 * The geo URI labels the pin with title. If starting it throws, a web map centered on the same
 * point at zoom 16 opens instead, and that second start is not guarded.
 */
fun Context.openMap(lat: Double, lng: Double, title: String) {
    try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$lat,$lng?q=$lat,$lng($title)")
            )
        )
    } catch (e: Exception) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/@?api=1&map_action=map&center=$lat,$lng&zoom=16")
            )
        )
        e.printStackTrace()
    }
}

fun Context.hasCameraFlash(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
