package app.signin

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.Status

/** The app's view of a Google sign-in result: success, the account, and the status. */
class SignInResult(private val result: GoogleSignInResult) {
    fun isSuccess(): Boolean = result.isSuccess
    fun signInAccount(): GoogleSignInAccount? = result.signInAccount
    fun status(): Status = result.status
}
