/*
 * Holds optional first and last names, an email, a status code and an optional bearer token.
 */
package app.charging

data class GoogleUser(
        val firstName: String?,
        val lastName: String?,
        val email: String,
        val statusCode: Int,
        val bearer: BearerToken?
)
