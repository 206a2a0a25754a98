package app.charging

/**
 * What a login answers: a logged-in user, or for a social sign-in the answer with its status code.
 */
sealed class LoginResult {
    data class UserLogin(val user: User) : LoginResult()
    data class FacebookLogin(val response: FacebookUser) : LoginResult()
    data class GoogleLogin(val response: GoogleUser) : LoginResult()
}
