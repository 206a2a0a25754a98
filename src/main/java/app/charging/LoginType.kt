package app.charging

/**
 * Sealed, so a `when` covering all three subclasses needs no else.
 */
sealed class LoginType {
    data class Custom(
        val email: String,
        val password: String
    ) : LoginType()

    data class Facebook(
        val token: String
    ) : LoginType()

    data class Google(
        val token: String
    ) : LoginType()
}
