/*
 * Holds four strings describing a login error, with data-class value equality.
 */
package app.registration

data class LoginError(
    val name: String,
    val error: String,
    val path: String,
    val prefix: String
)
