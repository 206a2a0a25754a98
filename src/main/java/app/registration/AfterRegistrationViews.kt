/*
 * Runs the sign-in screen shown after registration: it shows the email taken from the launching
 * intent, sizes the spacer views, and sends a custom sign-in with that email and the typed
 * password. The login and authorization states from appOf are bound, so their results lead to
 * navigation or snackbars, and a progress view follows them while they load. All wiring sits
 * inside the whenAttached block.
 */
package app.registration

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.UserAction
import app.addcar.startAddCarFirstLogin
import app.appOf
import app.base.dispatchEvent
import app.charging.LoginType
import app.data.prefs.showAuthorizationSuccess
import app.data.prefs.showRegistrationSuccess
import app.http.Result2
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.onboarding.startWelcomeFromView
import app.ui2.activityOf
import app.ui2.getDimensionPx
import app.ui2.getNotificationManager
import app.ui2.getStringExtra
import app.ui2.screenHeight
import app.ui2.setOnDoneAction
import app.ui2.setPasswordVisibility
import app.ui2.showPersistentSnackbar
import app.ui2.showProgressWhileLoading
import app.ui2.showSnackbar
import app.ui2.stringOf
import app.ui2.textOf
import app.ui2.viewDpToPx
import sk.zse.drive.R
import java.net.HttpURLConnection
import ui.registration.AfterRegistrationActivity

fun View.afterRegistrationView() {

    whenAttached {
        setToolbar(findViewById<Toolbar>(ViewIds.afterLoginToolbar))
        // Tapping the toolbar's navigation icon opens the welcome screen via startWelcomeFromView.
        findViewById<Toolbar>(ViewIds.afterLoginToolbar).setNavigationOnClickListener { startWelcomeFromView() }
        findViewById<Toolbar>(ViewIds.afterLoginToolbar).title =
            stringOf(R.string.registration_confirmations_email)

        // On Success this cancels every notification of the activity's manager, calls
        // showRegistrationSuccess and moves on to the first-login add-car flow; on Failure it
        // shows a snackbar.
        bind(appOf().loginState()) { loginResult ->
            if (loginResult is Result2.Success) {
                activityOf().getNotificationManager().cancelAll()
                showRegistrationSuccess()
                startAddCarFirstLogin()
            } else if (loginResult is Result2.Failure) {
                // HTTP 404 and HTTP 409 both map to the same wrong-data message; any other error
                // is logged and described, with error_login as the fallback text.
                if (hasHttpCode(loginResult.error, HttpURLConnection.HTTP_NOT_FOUND) || hasHttpCode(
                        loginResult.error,
                        HttpURLConnection.HTTP_CONFLICT
                    )
                ) {
                    val message = stringOf(R.string.login_wrong_data)
                    findViewById<CoordinatorLayout>(ViewIds.afterRegistrationCoordinator).showSnackbar(message)
                } else {
                    val message =
                        describeParsingError(loginResult.error.logError(), context, stringOf(R.string.error_login))
                    findViewById<CoordinatorLayout>(ViewIds.afterRegistrationCoordinator).showSnackbar(message)
                }
            }
        }
        // Success only calls showAuthorizationSuccess; a failure is logged and shown the same way
        // as a login error, with error_authorization as the fallback.
        bind(appOf().authorizationState) { authorizationResult ->
            if (authorizationResult is Result2.Success) {
                showAuthorizationSuccess()
            } else if (authorizationResult is Result2.Failure) {
                val errorMessage = describeParsingError(
                    authorizationResult.error.logError(),
                    context,
                    stringOf(R.string.error_authorization)
                )
                findViewById<CoordinatorLayout>(ViewIds.afterRegistrationCoordinator).showSnackbar(errorMessage)
            }

        }

        showProgressWhileLoading(
            findViewById<View>(ViewIds.registrationProgress),
            listOf(
                appOf().loginState(),
                appOf().authorizationState,
                appOf().loginState()
            )
        )

        // When the extra is missing, the email is empty: the label shows nothing and a sign-in
        // would send an empty email.
        val email: String = getStringExtra("USER_EMAIL") ?: ""
        // Split the height left over by the status bar and the login card between the top and bottom spaces
        val params = findViewById<View>(ViewIds.registrationTopSpace).layoutParams
        val screenHeight = activityOf().screenHeight()
        val topButtonsCardViewHeight = viewDpToPx(400) + viewDpToPx(56)
        // The two spaces split whatever height is left after the status bar and the two converted
        // heights. With a 2000 px screen, a 48 px status bar and 800 + 112 px converted, each
        // space gets (2000 − 960) / 2 = 520 px. A negative result is not clamped.
        params.height =
            (screenHeight - (context.getDimensionPx(R.dimen.statusBarHeight).toInt() + topButtonsCardViewHeight)) / 2
        // Both spaces receive the same params object, so they share one height.
        findViewById<View>(ViewIds.registrationTopSpace).layoutParams = params
        findViewById<View>(ViewIds.registrationBottomSpace).layoutParams = params

        findViewById<TextView>(ViewIds.registrationEmailText).text = email

        findViewById<AppCompatEditText>(ViewIds.passwordEdittext)
            .setPasswordVisibility(true)

        // The keyboard's done action clicks the login card, so it runs the same blank check as a
        // tap.
        findViewById<AppCompatEditText>(ViewIds.passwordEdittext).setOnDoneAction {
            findViewById<CardView>(ViewIds.registrationLogin).performClick()
        }

        findViewById<CardView>(ViewIds.registrationLogin)
            .setOnClickListener {
                // Only the password is checked, and only for blankness; the email is sent as it
                // is.
                if (findViewById<AppCompatEditText>(ViewIds.passwordEdittext).textOf()
                        .isNotBlank()
                ) {
                    // The result of this event arrives through the loginState binding above.
                    dispatchEvent(
                        UserAction.Login(
                            LoginType.CustomSignIn(
                                email,
                                findViewById<AppCompatEditText>(
                                    ViewIds.passwordEdittext
                                ).textOf()
                            )
                        )
                    )
                } else {
                    // A blank password shows a persistent snackbar and dispatches nothing.
                    val message = stringOf(R.string.registration_name_password_missing)
                    findViewById<CoordinatorLayout>(ViewIds.afterRegistrationCoordinator)
                        .showPersistentSnackbar(message, true)
                }
            }
    }

}

/**
 * The email travels under "USER_EMAIL", the same key string the screen reads with getStringExtra.
 */
fun View.startAfterRegistration(email: String) {
    context.startActivity(
        Intent(
            context, AfterRegistrationActivity::class.java
        ).putExtra("USER_EMAIL", email)
    )
}
