/*
 * Sealed, so a `when` over LoginType can cover all three sign-in kinds without an else branch.
 */
package app.charging

sealed class LoginType {
    data class CustomSignIn(
        val email: String,
        val password: String
    ) : LoginType()

    /**
     * The two social sign-ins carry only a token, not credentials.
     */
    data class FacebookSignIn(
        val token: String
    ) : LoginType()

    data class GoogleSignIn(
        val token: String
    ) : LoginType()
}
