/*
 * User record with optional first and last names, a required email, a status code and an optional
 * bearer token.
 */
package app.charging

data class FacebookUser(val firstName: String?,
                        val lastName: String?,
                        val email: String,
                        val statusCode: Int,
                        val bearer: BearerToken?)
