/*
 * Exercises LoginActivity against the rule's backend, with a user registered by user() in every
 * test except the Facebook one. Field checks run locally before any request. Accepted logins start
 * the main screen. Refused ones are read from the app's login state, by HTTP code, and from the
 * text or dialog shown. Social sign-in runs without the real providers: the Google and Facebook
 * results are built by hand and passed to the activity's onActivityResult through its shadow.
 */
package ui

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import app.http.Result2
import app.http.hasHttpCode
import backend.json
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.clickText
import ui.intro.dialogMessage
import testing.latest
import testing.start
import ui.intro.started
import testing.user
import testing.waitForText
import testing.waitUntil

/** The login screen: e-mail and password with their checks and answers, forgot password, social sign-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Each test gets its own backend, so devices and sessions added in one test do not count in
     * another.
     */
    @get:Rule val rule = BackendRule()

    @Test
    fun loginChecksTheFieldsThenOpensTheMainScreen() {
        rule.user()
        val login = start<LoginActivity>()
        // The e-mail lacks a domain ending and the password is left empty, so both fields get an
        // error from one click.
        login.type(R.id.login_email_edittext, "driver@example")
        login.findViewById<android.view.View>(R.id.login_button_custom).performClick()
        assertEquals(app.getString(R.string.registration_basic_invalid_email), login.error(R.id.login_email_layout))
        assertEquals(app.getString(R.string.registration_basic_required_param), login.error(R.id.login_password_layout))
        // Runs pending main-thread work, so anything the click posted would already have started
        // an activity by the check below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).peekNextStartedActivity()) // nothing sent

        login.type(R.id.login_email_edittext, "driver@example.com")
        login.type(R.id.login_password_edittext, "secret12")
        assertEquals(null, login.error(R.id.login_email_layout)) // typing clears the error
        login.findViewById<android.view.View>(R.id.login_button_custom).performClick()
        val main = started().single()
        // getBooleanExtra defaults to true here, so false shows the extra was set; user() marks
        // the account as past its first login.
        assertEquals(listOf("ui.MainActivity", false), listOf(main.component!!.className, main.getBooleanExtra("FIRST_LOGIN", true)))
    }

    @Test
    fun refusedLoginsAreShown() {
        rule.user()
        val login = start<LoginActivity>()
        // The failure is matched by HTTP code after each attempt: 409 for a known e-mail with a
        // wrong password, 404 for an unknown e-mail.
        val state = app.loginState().latest()
        for ((email, status) in listOf("driver@example.com" to 409, "nobody@example.com" to 404)) {
            login.type(R.id.login_email_edittext, email)
            login.type(R.id.login_password_edittext, "wrong-one")
            login.findViewById<android.view.View>(R.id.login_button_custom).performClick()
            waitUntil { (state() as? Result2.Failure)?.error?.hasHttpCode(status) == true }
            login.waitForText(app.getString(R.string.login_wrong_data))
        }
        // a fourth device is refused
        repeat(3) { rule.backend.table("devices")["d$it"] = json("id" to "d$it", "name" to "Tablet $it", "createdAt" to 0L); rule.backend.table("sessions")["s$it"] = json("id" to "s$it", "device" to "d$it", "email" to "driver@example.com") }
        // Three other devices each hold a session of this user, so even the correct password is
        // refused with 403.
        login.type(R.id.login_email_edittext, "driver@example.com")
        login.type(R.id.login_password_edittext, "secret12")
        login.findViewById<android.view.View>(R.id.login_button_custom).performClick()
        waitUntil { (state() as? Result2.Failure)?.error?.hasHttpCode(403) == true }
        assertEquals(app.getString(R.string.login_too_many_devices_message), dialogMessage())
    }

    @Test
    fun forgotPasswordSendsANewOneOrSaysTheEmailIsUnknown() {
        rule.user()
        val login = start<LoginActivity>()
        login.type(R.id.login_email_edittext, "nobody@example.com")
        // clickText climbs from the label to the nearest view with a click listener, as a tap
        // would.
        login.clickText("Forgot password?")
        login.waitForText(app.getString(R.string.error_email_not_exist))
        login.type(R.id.login_email_edittext, "driver@example.com")
        login.clickText("Forgot password?")
        login.waitForText(app.getString(R.string.login_forgot_success))
        // The reset mail is the last row of the mails table, addressed to the user.
        assertEquals("driver@example.com", rule.backend.table("mails").values.last()["to"].asString)
    }

    @Test
    fun googleSignInWithoutPlayServicesSaysSoAndADeliveredResultLogsIn() {
        rule.user()
        val login = start<LoginActivity>()
        login.clickText("Continue with Google")
        // Robolectric has no Play Services, so the button shows this error instead of opening the
        // Google picker.
        login.waitForText(app.getString(R.string.error_play_services))

        // Builds, through the library's internal factory, an account with an expiry far in the
        // future, as the Google flow would return one.
        val account = GoogleSignInAccount.zaa("1", "google-id-token:driver@example.com", "driver@example.com", null, null, null, null, Long.MAX_VALUE / 1000, "1", emptySet<com.google.android.gms.common.api.Scope>())
        // Delivers the account as a successful activity result; the login that follows starts the
        // main screen.
        shadowOf(login).callOnActivityResult(10000, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals("ui.MainActivity", started().single().component!!.className)
    }

    @Test
    fun facebookSignInOfANewUserOffersTheRegistration() {
        // No user is registered here, so the Facebook account is new to the backend.
        val login = start<LoginActivity>()
        login.clickText("Continue with Facebook")
        assertEquals("com.facebook.FacebookActivity", started().single().component!!.className)

        val request = LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth")
        val token = AccessToken("facebook-token:new@example.com", FacebookSdk.getApplicationId(), "1", listOf("email"), null, null, null, null, null, null)
        val result = Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
        // The request code comes from the Facebook SDK's login offset, so its callback manager
        // accepts the result.
        shadowOf(login).callOnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, result)
        // A new user is offered registration in the bottom sheet, which expands once the backend
        // has answered.
        waitUntil { BottomSheetBehavior.from(login.findViewById<android.view.View>(R.id.bottom_sheet)).state == BottomSheetBehavior.STATE_EXPANDED }
        login.clickText("Individual")
        val registration = started().single()
        assertEquals("new@example.com", registration.getStringExtra("REGISTRATION_EMAIL"))
        // The bearer handed to registration is a key of the sessions table, so the backend opened
        // a session for the Facebook login.
        assertTrue(rule.backend.table("sessions").containsKey(registration.getStringExtra("REGISTRATION_BEARER")))
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Returns null when the field shows no error, which lets a test check that typing cleared it.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
}
