/*
 * Holds an optional token value and a flag telling whether it was sent.
 */
package app.charging

data class FirebaseToken(
    val value: String?,
    val sent: Boolean
)
