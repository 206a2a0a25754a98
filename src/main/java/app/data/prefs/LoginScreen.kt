/*
 * Builds the behaviour of the login screen as extension functions on a View: it checks the email
 * and password fields, starts Facebook and Google sign-in, and reacts to the app's login,
 * authorization and forgot-password state streams. Button handlers dispatch UserAction events.
 * Results come back through the bound state streams, and through authSubject, which carries
 * activity results to the Google and Facebook handlers. googleApiClient and
 * facebookCallbackManager are shared module state: setupLoginView creates the Facebook manager,
 * and Google login and logout each replace the Google client. The file also holds the logout
 * routine and a placeholder screen for signed-out list views.
 */
package app.data.prefs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.UserAction
import app.addcar.startAddCarFirstLogin
import app.base.AppHelpers
import app.charging.LoginResult
import app.charging.LoginType
import app.charging.clearUserPassword
import app.charging3.cancelChargingAlarm
import app.charging3.stopChargingService
import app.http.*
import sk.zse.drive.R.id as ViewIds
import app.onboarding.startWelcome
import app.onboarding.startWelcomeFromView
import app.registration.RegistrationMode
import app.registration.openRegistration
import app.registration.startAfterRegistration
import io.reactivex.subjects.PublishSubject
import app.ui2.*
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookGraphResponseException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult as FacebookLoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import common.RecyclerListView
import sk.zse.drive.R
import ui.LoginActivity
import app.http.Result2 as RequestState
import extensions.textValue
import views.goBack

/**
 * Null until the first Google login or logout. startGoogleLogin and logOutOfGoogle each assign a
 * freshly built client here, so the field always points to the most recently built one. Its
 * connection callbacks read this field, not the local instance they were built on.
 */
private var googleApiClient: GoogleApiClient? = null

/**
 * Set by registerFacebookCallback during setupLoginView. Until then, the authSubject handler's
 * safe call drops non-Google activity results.
 */
private var facebookCallbackManager: CallbackManager? = null

/**
 * A PublishSubject only delivers items emitted after a subscriber is bound. Activity results
 * published before setupLoginView's bind are therefore not replayed to it.
 */
internal val authSubject = PublishSubject.create<ActivityResult>()

fun View.openLoginActivity() {
    context.startActivity(Intent(context, LoginActivity::class.java))
}

private fun onLoginButtonClick(view: View) {
    if (view.findViewById<AppCompatEditText>(ViewIds.login_password_edittext).textValue().isBlank()) {
        view.findViewById<TextInputLayout>(ViewIds.login_password_layout).setError(view.getString(R.string.registration_basic_required_param))
        view.findViewById<AppCompatEditText>(ViewIds.login_password_edittext).requestFocus()
    }

    if (!view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).textValue().isValidEmail()) {
        view.findViewById<TextInputLayout>(ViewIds.login_email_layout).setError(view.getString(R.string.registration_basic_invalid_email))
        view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).requestFocus()
    }

    // Repeats both checks rather than keeping a flag. The event is dispatched only when the email
    // is valid and the password is not blank, and the field texts are read again for the event.
    if (view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).textValue().isValidEmail() && !view.findViewById<AppCompatEditText>(ViewIds.login_password_edittext).textValue().isBlank())
    AppHelpers.dispatchEvent(view, UserAction.Login(LoginType.CustomSignIn(
            view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).textValue(),
            view.findViewById<AppCompatEditText>(ViewIds.login_password_edittext).textValue()
    )))
}

/**
 * A null result, as produced when the activity result carried no intent data, is treated like a
 * cancel. A success whose account or ID token is null does nothing: no message and no sign-out.
 * Every other path ends in logOutOfGoogle, including a success, where the token has already been
 * placed in the dispatched event.
 */
private fun onGoogleSignInResult(view: View, r: GoogleSignInResult?) {
    if (r != null) {
        if (r.isSuccess) {
            val account = r.signInAccount
            val token = account?.idToken
            if (token != null) {
                AppHelpers.dispatchEvent(view, UserAction.Login(LoginType.GoogleSignIn(token)))
                logOutOfGoogle(view)
            }
        } else {
            // A cancelled or an interrupted status shows the same cancel message.
            if (r.status.isCanceled) {
                val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                snackBarContainer.showError(view.getString(R.string.error_login_canceled))
                logOutOfGoogle(view)
            } else if (r.status.isInterrupted) {
                val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                snackBarContainer.showError(view.getString(R.string.error_login_canceled))
                logOutOfGoogle(view)
            } else {
                val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)

                // status codes reported by Google Play services
                val errorMessage = when (r.status.statusCode) {
                    // Only the internal, developer and unlisted codes are recorded as non-fatal.
                    // API_NOT_CONNECTED and SIGN_IN_CANCELLED map to a message without being
                    // recorded.
                    CommonStatusCodes.NETWORK_ERROR -> view.getString(R.string.error_connection_problem)

                    CommonStatusCodes.INTERNAL_ERROR -> {
                        recordNonFatal("Google -> 8")
                        view.getString(R.string.error_parsing)
                    }

                    CommonStatusCodes.DEVELOPER_ERROR -> {
                        recordNonFatal("Google -> 10")
                        view.getString(R.string.error_parsing)
                    }

                    CommonStatusCodes.API_NOT_CONNECTED -> view.getString(R.string.error_parsing)

                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> view.getString(R.string.error_login_canceled)

                    else -> {
                        recordNonFatal("Google -> Code: ${r.status.statusCode}; Message: ${r.status.statusMessage}")
                        view.getString(R.string.error_parsing)
                    }
                }

                // Whatever message was chosen is shown with a "Google: " prefix.
                snackBarContainer.showError("Google: $errorMessage")
                logOutOfGoogle(view)
            }
        }
    } else {
        val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
        snackBarContainer.showErrorRes(R.string.error_login_canceled)
        logOutOfGoogle(view)
    }
}

/**
 * Creates a new CallbackManager on each call and registers it on the LoginManager singleton. The
 * field is replaced each time, and activity results reach whichever manager was created last.
 */
private fun registerFacebookCallback(view: View) {
    facebookCallbackManager = CallbackManager.Factory.create()

    LoginManager.getInstance().registerCallback(facebookCallbackManager, object : FacebookCallback<FacebookLoginResult> {
        // A cancelled Facebook login shows nothing.
        override fun onCancel() {
        }

        override fun onSuccess(loginResult: FacebookLoginResult) {
            // The response callback ignores both the graph response and any error. The Login event
            // with the access token from the login result is sent once the request completes,
            // whether or not the profile fetch succeeded.
            val request = GraphRequest.newMeRequest(loginResult.accessToken) { _, _ ->
                AppHelpers.dispatchEvent(view, UserAction.Login(LoginType.FacebookSignIn(loginResult.accessToken.token)))
            }

            val parameters = Bundle()
            parameters.putString("fields", "id, first_name, last_name, email, gender, birthday")
            request.parameters = parameters
            request.executeAsync()
        }

        // For an authorization error while a current access token exists, the user is only logged
        // out of Facebook, with no message. Without a token, the message depends on connectivity.
        // Graph and other errors are printed, recorded as non-fatal and shown as a parsing error
        // with a "Facebook: " prefix.
        override fun onError(error: FacebookException) {
            when (error) {
                is FacebookAuthorizationException -> {
                    if (AccessToken.getCurrentAccessToken() != null) logOutOfFacebook() else {
                        // The `!= true` comparison treats a null activeNetworkInfo as offline, so
                        // the connection message is shown.
                        if (getConnectivityManager(view.activity()).activeNetworkInfo?.isAvailable != true) {
                            val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                            snackBarContainer.showSnackbar(view.getString(R.string.error_connection_problem), true)
                        } else {
                            val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                            snackBarContainer.showSnackbar(error.message.toString(), true)
                        }
                    }
                }

                is FacebookGraphResponseException -> {
                    error.printStackTrace()
                    recordNonFatal("Facebook -> Code: ${error.graphResponse?.error?.errorCode}; Message: ${error.message}")

                    val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                    snackBarContainer.showError("Facebook: ${view.getString(R.string.error_parsing)}")
                }

                else -> {
                    error.printStackTrace()

                    recordNonFatal("Facebook -> Message: ${error.message}")
                    val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                    snackBarContainer.showError("Facebook: ${view.getString(R.string.error_parsing)}")
                }
            }
        }
    })
}

/**
 * Requests the public_profile and email permissions. The result returns to the callback registered
 * in registerFacebookCallback only after the activity result is forwarded through authSubject.
 */
private fun logInWithFacebook(view: View) {
    LoginManager.getInstance().logInWithReadPermissions(view.activity(), listOf("public_profile", "email"))
}

/**
 * When Play services are available, builds a client that asks for the email and an ID token for
 * the configured web client string, then connects. Once connected, the sign-in intent is launched.
 * Connection failures go to resolveGoogleConnectionResult. When services are unavailable, only a
 * message is shown.
 */
private fun startGoogleLogin(view: View) {
    val isGoogleServicesAvailable = ActivityLayoutHelper.isPlayServicesAvailable(view.activity())

    if (isGoogleServicesAvailable) {
        googleApiClient = GoogleApiClient.Builder(view.activity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(view.getString(R.string.google_web_app_token_id))
                        .build())
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(connectionHint: Bundle?) {
                        // Request code 10000 must match the code checked by the authSubject
                        // handler in setupLoginView, or the sign-in result would be passed to the
                        // Facebook manager instead.
                        view.activity().startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient!!), 10000)
                    }

                    override fun onConnectionSuspended(cause: Int) {
                        // A suspended connection is simply reconnected on the shared client.
                        googleApiClient?.connect()
                    }
                })
                .addOnConnectionFailedListener {
                    resolveGoogleConnectionResult(view, it)
                }
                .build()

        googleApiClient?.connect()
    } else {
        val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
        snackBarContainer.showMessageRes(R.string.error_play_services)
    }
}

/**
 * Without a resolution, the helper shows a Play services error for the code. With one, the
 * resolution activity starts with request code 1000. That code is not 10000, so the authSubject
 * handler sends its result down the non-Google branch.
 */
private fun resolveGoogleConnectionResult(view: View, result: ConnectionResult) {
    if (!result.hasResolution()) {
        ActivityLayoutHelper.showPlayServicesError(view.activity(), result.errorCode)
    } else {
        try {
            result.startResolutionForResult(view.activity(), 1000)
        } catch (e: Throwable) {
            // Any throwable from starting the resolution is only printed, and the user sees no
            // message.
            e.printStackTrace()
        }
    }
}

/**
 * All setup is deferred until the view is attached. The Facebook callback is registered first, so
 * facebookCallbackManager exists before the authSubject binding forwards results to it. Each bound
 * stream handles only Success and Failure states and ignores all others.
 */
fun View.setupLoginView() {
    val view = this
    whenAttached {
        registerFacebookCallback(view)

        // The stored user password is cleared every time the screen attaches.
        view.userPreferences().clearUserPassword()

        // Typing in a field clears that field's error, so an error set by onLoginButtonClick lasts
        // only until the next edit.
        view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                view.findViewById<TextInputLayout>(ViewIds.login_email_layout).setError(null)
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        view.findViewById<AppCompatEditText>(ViewIds.login_password_edittext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                view.findViewById<TextInputLayout>(ViewIds.login_password_layout).setError(null)
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The terms bottom sheet is made hideable so it can start hidden. It is expanded only by a
        // 201 social-login response, and tapping the overlay hides it again.
        val bottomsheet = BottomSheetBehavior.from(view.findViewById<LinearLayout>(ViewIds.bottom_sheet))

        bottomsheet.isHideable = true

        bottomsheet.state = BottomSheetBehavior.STATE_HIDDEN

        bottomsheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheetView: View, slideOffset: Float) {

            }

            // The overlay is visible while the sheet is dragging, settling or expanded. In the
            // hidden or collapsed state it is hidden.
            override fun onStateChanged(bottomSheetView: View, newState: Int) {
                val overlay = view.findViewById<View>(ViewIds.terms_background)
                overlay.setVisible(newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED)
            }
        })

        // The handler uses the second element of the success data. Null data, or a LoginResult
        // type not matched here, leaves the screen unchanged.
        bind(AppHelpers.appOf(view).loginState()) { result ->
            when (result) {
                is RequestState.Success -> {
                    val userAuth = result.value.data?.second

                    when (userAuth) {
                        is LoginResult.UserLogin -> {
                            // Notifications are cancelled before the main screen opens.
                            view.activity().getNotificationManager().cancelAll()

                            // On a first login, the main activity opens in first-login mode and
                            // the add-car flow is started right after it.
                            if (userAuth.user.firstLogin) {
                                view.openMainActivityFirstLogin()
                                view.startAddCarFirstLogin()
                            } else {
                                view.openMainActivity()
                            }
                        }

                        is LoginResult.FacebookLogin -> {
                            // Facebook and Google results are handled identically. A 201 or 200
                            // without a registration token, or any other status code, leaves the
                            // screen unchanged.
                            val statCode = userAuth.response.statusCode
                            val registrationToken = userAuth.response.registrationToken

                            when {
                                statCode == 201 && registrationToken != null -> {
                                    // Each 201 response reassigns the overlay and choice click
                                    // listeners. setOnClickListener replaces the previous
                                    // listener, so the choices always use the data from the latest
                                    // response.
                                    bottomsheet.state = BottomSheetBehavior.STATE_EXPANDED

                                    val overlay = view.findViewById<View>(ViewIds.terms_background)
                                    overlay.setOnClickListener { bottomsheet.state = BottomSheetBehavior.STATE_HIDDEN }

                                    val individualRegistration = view.findViewById<TextView>(ViewIds.terms_individual)
                                    individualRegistration.setOnClickListener {
                                        // Both registration choices open after 300 ms and differ
                                        // only in the RegistrationMode passed.
                                        view.postDelayed({
                                            // The names, email and registration token from the
                                            // social response are passed on to prefill the chosen
                                            // registration mode.
                                            openRegistration(
                                                    view,
                                                    userAuth.response.firstName,
                                                    userAuth.response.lastName,
                                                    userAuth.response.email,
                                                    registrationToken.token,
                                                    RegistrationMode.Individual
                                            )
                                        }, 300)
                                    }

                                    val companyRegistration = view.findViewById<TextView>(ViewIds.terms_company)
                                    companyRegistration.setOnClickListener {
                                        view.postDelayed({
                                            openRegistration(
                                                    view,
                                                    userAuth.response.firstName,
                                                    userAuth.response.lastName,
                                                    userAuth.response.email,
                                                    registrationToken.token,
                                                    RegistrationMode.Company
                                            )
                                        }, 300)
                                    }
                                }

                                statCode == 202 -> {
                                    // A 202 response needs no registration token: the
                                    // after-registration flow receives only the email.
                                    view.startAfterRegistration(userAuth.response.email)
                                }

                                // Notifications are cleared before opening the main screen, as in
                                // the LoginResult.UserLogin branch.
                                statCode == 200 && registrationToken != null -> {
                                    view.activity().getNotificationManager().cancelAll()
                                    view.openMainActivity()
                                }
                            }
                        }

                        is LoginResult.GoogleLogin -> {
                            val statCode = userAuth.response.statusCode
                            val registrationToken = userAuth.response.registrationToken

                            when {
                                statCode == 201 && registrationToken != null -> {
                                    bottomsheet.state = BottomSheetBehavior.STATE_EXPANDED

                                    val overlay = view.findViewById<View>(ViewIds.terms_background)
                                    overlay.setOnClickListener { bottomsheet.state = BottomSheetBehavior.STATE_HIDDEN }

                                    val individualRegistration = view.findViewById<TextView>(ViewIds.terms_individual)
                                    individualRegistration.setOnClickListener {
                                        view.postDelayed({
                                            openRegistration(
                                                    view,
                                                    userAuth.response.firstName,
                                                    userAuth.response.lastName,
                                                    userAuth.response.email,
                                                    registrationToken.token,
                                                    RegistrationMode.Individual
                                            )
                                        }, 300)
                                    }

                                    val companyRegistration = view.findViewById<TextView>(ViewIds.terms_company)
                                    companyRegistration.setOnClickListener {
                                        view.postDelayed({
                                            openRegistration(
                                                    view,
                                                    userAuth.response.firstName,
                                                    userAuth.response.lastName,
                                                    userAuth.response.email,
                                                    registrationToken.token,
                                                    RegistrationMode.Company
                                            )
                                        }, 300)
                                    }
                                }

                                statCode == 202 -> {
                                    view.startAfterRegistration(userAuth.response.email)
                                }

                                statCode == 200 && registrationToken != null -> {
                                    view.activity().getNotificationManager().cancelAll()
                                    view.openMainActivity()
                                }
                            }
                        }
                        else -> {}
                    }
                }

                is RequestState.Failure -> {
                    // A 403 offers a dialog whose positive button opens the configured link. A 404
                    // or 409 shows the wrong-data message without logging. Any other error is
                    // logged and described, with the generic login error as fallback text.
                    if (result.error.hasHttpCode(403)) {
                        view.context.createAlertDialog(
                                title = view.getString(R.string.login_too_many_devices_title),
                                message = view.getString(R.string.login_too_many_devices_message),
                                positiveButtonText = view.getString(R.string.login_too_many_devices_positive),
                                negativeButtonText = view.getString(R.string.cancel),
                                positiveCallback = {
                                    view.context.openUrl(view.getString(R.string.zse_drive_link))
                                }
                        )
                    } else if (result.error.hasHttpCode(404) || result.error.hasHttpCode(409)) {
                        val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                        snackBarContainer.showMessage(view.getString(R.string.login_wrong_data))
                    } else {
                        val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                        snackBarContainer.showMessage(result.error.logError().describeParsingError(view.context, view.getString(R.string.error_login)))
                    }
                }
                else -> {}
            }
        }

        // A successful authorization clears notifications and opens the main screen. A failure is
        // logged and described, with the authorization error as fallback text.
        bind(AppHelpers.appOf(view).authorizationState()) { result ->

            when (result) {
                is RequestState.Success -> {
                    view.activity().getNotificationManager().cancelAll()
                    view.openMainActivity()
                }

                is RequestState.Failure -> {
                    val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                    snackBarContainer.showMessage(result.error.logError().describeParsingError(view.context, view.getString(R.string.error_authorization)))
                }
                else -> {}
            }
        }

        bind(AppHelpers.appOf(view).forgotPasswordState()) { result ->

            when (result) {
                is RequestState.Success -> {
                    val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                    snackBarContainer.showMessage(view.getString(R.string.login_forgot_success))
                }

                is RequestState.Failure -> {
                    // A 404 is described with the email-not-exist fallback and is not logged.
                    // Other failures are logged and described without any fallback text.
                    if (result.error.hasHttpCode(404)) {
                        val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                        snackBarContainer.showMessage(
                                result.error.describeParsingError(view.context, view.getString(R.string.error_email_not_exist)))

                    } else {
                        val snackBarContainer = view.findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
                        snackBarContainer.showMessage(result.error.logError().describeParsingError(view.context))
                    }
                }
                else -> {}
            }
        }

        // Null items are filtered out before the handler runs.
        bind(authSubject.filterNotNull()) { result ->
            // 10000 is the request code of the Google sign-in activity
            if (result.requestCode == 10000) {
                // Result data that is null yields a null sign-in result, which
                // onGoogleSignInResult shows as a cancelled login.
                onGoogleSignInResult(view, result.data?.let(Auth.GoogleSignInApi::getSignInResultFromIntent))
            } else {
                // Every other request code, including 1000 from the Play services resolution, is
                // handed to the Facebook manager, if one has been registered.
                facebookCallbackManager?.onActivityResult(result.requestCode, result.resultCode, result.data)
            }
        }

        // Any editor action on the password field runs the same validation as the login button.
        // Returning true consumes the action whatever its id.
        view.findViewById<AppCompatEditText>(ViewIds.login_password_edittext).setOnEditorActionListener { _, _, _ ->
            onLoginButtonClick(view)
            true
        }

        val progressView = view.findViewById<View>(ViewIds.login_progress)
        // A single progress view is driven by all three request states.
        bindProgress(progressView, listOf(
                AppHelpers.appOf(view).authorizationState(),
                AppHelpers.appOf(view).loginState(),
                AppHelpers.appOf(view).forgotPasswordState()))

        // The image area grows to fill the space left on screen: height = max(current height,
        // screen height − status bar − 374 dp − navigation bar). Example: screen 2000 px, status
        // bar 72, dpToPx(374) = 1122, navigation bar 126 gives 680. A 500 px layout becomes 680,
        // while an 800 px layout stays 800. If the layout has no size yet, the same calculation
        // waits for the first pre-draw.
        val layout = view.findViewById<FrameLayout>(ViewIds.login_image_layout)

        if (layout.width != 0 && layout.height != 0) {
            val width = layout.width
            val height = layout.height

            val imageContainer = view.findViewById<FrameLayout>(ViewIds.login_image_layout)
            val params = view.findViewById<FrameLayout>(ViewIds.login_image_layout).layoutParams

            val spaceForCustomImage = ActivityLayoutHelper.screenHeight(view.activity()) -
                    (view.context.dimension(R.dimen.statusBarHeight).toInt() + view.dpToPx(374) + view.navigationBarHeight())

            params.height = when {
                spaceForCustomImage > height -> spaceForCustomImage
                else -> height
            }

            imageContainer.layoutParams = params

        } else {
            // The listener removes itself after the first pre-draw, whether or not it resized, so
            // the adjustment runs at most once. Returning true lets that frame draw.
            layout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {

                    if (layout.width != 0 || layout.height != 0) {
                        val width = layout.width
                        val height = layout.height

                        val imageContainer = view.findViewById<FrameLayout>(ViewIds.login_image_layout)
                        val params = view.findViewById<FrameLayout>(ViewIds.login_image_layout).layoutParams

                        val spaceForCustomImage = ActivityLayoutHelper.screenHeight(view.activity()) -
                                (view.context.dimension(R.dimen.statusBarHeight).toInt() + view.dpToPx(374) + view.navigationBarHeight())

                        params.height = when {
                            spaceForCustomImage > height -> spaceForCustomImage
                            else -> height
                        }

                        imageContainer.layoutParams = params
                    }

                    // Removing a listener from a ViewTreeObserver that is no longer alive throws
                    // an IllegalStateException, hence the isAlive check.
                    if (layout.viewTreeObserver.isAlive) {
                        layout.viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    return true
                }
            })
        }

        view.findViewById<ImageView>(ViewIds.login_back).setOnClickListener {
            view.goBack()
        }

        view.findViewById<CardView>(ViewIds.login_button_custom).setOnClickListener {
            onLoginButtonClick(view)
        }

        view.findViewById<CardView>(ViewIds.login_button_facebook).setOnClickListener {
            logInWithFacebook(view)
        }

        view.findViewById<CardView>(ViewIds.login_button_google).setOnClickListener {
            startGoogleLogin(view)
        }

        // The password error is cleared first because resetting a password needs only the email. A
        // ForgotPassword event is dispatched only when the email is valid. Otherwise the email
        // error is shown and the email field gets focus.
        view.findViewById<TextView>(ViewIds.login_forgot_pass).setOnClickListener {
            view.findViewById<TextInputLayout>(ViewIds.login_password_layout).setError(null)

            if (!view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).textValue().isValidEmail()) {
                view.findViewById<TextInputLayout>(ViewIds.login_email_layout).setError(view.getString(R.string.registration_basic_invalid_email))
                view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).requestFocus()
            } else {
                AppHelpers.dispatchEvent(view, UserAction.ForgotPassword(view.findViewById<AppCompatEditText>(ViewIds.login_email_edittext).textValue()))
            }
        }

        // The toolbar shadow shows whenever the scroll view is off its origin on either axis. It
        // is re-evaluated on every scroll change of the view tree.
        fun updateToolbarShadow() {
            view.findViewById<View>(ViewIds.station_toolbar_shadow).setVisible(view.findViewById<ScrollView>(ViewIds.login_scroll).scrollY != 0 || view.findViewById<ScrollView>(ViewIds.login_scroll).scrollX != 0)
        }

        view.findViewById<ScrollView>(ViewIds.login_scroll).viewTreeObserver.addOnScrollChangedListener {
            updateToolbarShadow()
        }
    }
}

/**
 * Order: the ClearSession action is dispatched, charging alarm and service are stopped, notifications
 * are cleared, and the welcome screen opens last, with no logout text.
 */
fun Context.logOutUser(language: String? = null) {
    // This uses the Context form of dispatchEvent, unlike the View-based calls in the login flow.
    AppHelpers.dispatchEvent(this, UserAction.ClearSession)

    this.cancelChargingAlarm()
    this.stopChargingService()

    this.getNotificationManager().cancelAll()

    this.startWelcome()
}

/**
 * LoginManager.logOut is called only while a current access token exists.
 */
private fun logOutOfFacebook() {
    if (AccessToken.getCurrentAccessToken() != null) {
        LoginManager.getInstance().logOut()
    }
}

/**
 * If the shared client is connected, the user is signed out at once. Otherwise a new client is
 * built without the email and ID-token options, replacing googleApiClient, and the sign-out runs
 * once it connects. Connection failures go to resolveGoogleLogoutResult.
 */
private fun logOutOfGoogle(view: View) {
    if (googleApiClient?.isConnected == true) {
        signOutGoogle()
    } else {
        googleApiClient = GoogleApiClient.Builder(view.activity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build())
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(connectionHint: Bundle?) {
                        signOutGoogle()
                    }

                    override fun onConnectionSuspended(cause: Int) {
                        googleApiClient?.connect()
                    }
                })
                .addOnConnectionFailedListener {
                    resolveGoogleLogoutResult(view, it)
                }
                .build()

        googleApiClient?.connect()
    }
}

/**
 * Works like resolveGoogleConnectionResult, with the same request code, but catches Exception
 * rather than Throwable, so an Error from the resolution call propagates.
 */
private fun resolveGoogleLogoutResult(view: View, result: ConnectionResult) {
    if (!result.hasResolution()) {
        ActivityLayoutHelper.showPlayServicesError(view.activity(), result.errorCode)
    } else {
        try {
            result.startResolutionForResult(view.activity(), 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private fun signOutGoogle() {
    // Needs googleApiClient to be non-null and connected. Both callers reach this point only after
    // checking or waiting for a connection.
    Auth.GoogleSignInApi.signOut(googleApiClient!!)
}

/**
 * Replaces the list contents with a single empty_item view. A null title or message falls back to
 * the default unlogged strings, and the message default is the history-specific text.
 */
fun RecyclerListView.showUnloggedScreen(
        title: String? = null,
        message: String? = null) {

    setItems(listOf(R.layout.empty_item.showAs {
        findViewById<ImageView>(ViewIds.empty_screen_image).setImageResource(R.drawable.img_unlogged)

        findViewById<TextView>(ViewIds.empty_screen_title).setText(title ?: getString(R.string.unlogged_title))
        findViewById<TextView>(ViewIds.empty_screen_message).setText(message ?: getString(R.string.unlogged_message_history))

        findViewById<TextView>(ViewIds.empty_screen_action).setText(getString(R.string.unlogged_action))
        findViewById<TextView>(ViewIds.empty_screen_action).setOnClickListener {
            // The action button opens the welcome flow from this view.
            startWelcomeFromView()
        }
    }))
}
