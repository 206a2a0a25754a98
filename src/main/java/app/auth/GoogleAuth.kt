package app.auth

import android.content.Intent
import app.signin.SignInResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.api.GoogleApiClient

/** Google sign-in through the client API of Play services. */
object GoogleAuth {
    val SIGN_IN_API get() = Auth.GOOGLE_SIGN_IN_API
    val signInApi = SignInApi

    object SignInApi {
        fun signInIntent(client: GoogleApiClient?): Intent = Auth.GoogleSignInApi.getSignInIntent(client!!)
        fun signInResult(data: Intent?): SignInResult? = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }?.let(::SignInResult)
        fun signOut(client: GoogleApiClient?) = Auth.GoogleSignInApi.signOut(client!!)
    }
}
