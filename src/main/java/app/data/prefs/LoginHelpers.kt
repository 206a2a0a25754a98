package app.data.prefs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.charging.BearerToken
import app.charging.FacebookUser
import app.charging.GoogleUser
import app.http.recordNonFatal
import app.ui2.getDimensionPx
import app.ui2.getSecuredPreferences
import app.ui2.showSnackbar
import app.ui2.showSnackbarText
import app.ui2.getConnectivityManager
import ui.intro.StartActivity

/*
 * Small helpers of the login and terms screens: secured preferences, messages and navigation.
 */

/** The store of the user's secrets (the PIN among them). */
fun View.userPreferences(): SharedPreferences = context.getSecuredPreferences()

fun Context.dimension(@DimenRes resId: Int): Float = getDimensionPx(resId)

fun getConnectivityManager(context: Context) = context.getConnectivityManager()

fun recordNonFatal(message: String) = message.recordNonFatal()

fun CoordinatorLayout.showMessage(message: String?) = showSnackbarText(message.orEmpty())
fun CoordinatorLayout.showError(message: String) = showSnackbarText(message)
fun CoordinatorLayout.showErrorRes(@StringRes messageId: Int) = showSnackbar(messageId)
fun CoordinatorLayout.showMessageRes(@StringRes messageId: Int) = showSnackbar(messageId)

/** The registration token a social sign-in answers with when the account is still to be made. */
val FacebookUser.registrationToken: BearerToken? get() = bearer
val GoogleUser.registrationToken: BearerToken? get() = bearer
val BearerToken.token: String get() = value

/**
 * Leaves the main screen alone in a fresh task. The terms screen that calls it was started with
 * CLEAR_TASK, so closing the task's activities alone would leave nothing to return to.
 */
fun clearBackStack(view: View) = view.context.startMainActivity()

/** Starts the app again from its launcher screen, in a new task. */
fun Context.restart() = startActivity(Intent(this, StartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

/** After the first login that follows a registration: the main screen, for a first login. */
fun View.showRegistrationSuccess() = openMainActivityFirstLogin()

/** After the device got its token: the main screen. */
fun View.showAuthorizationSuccess() = openMainActivity()
