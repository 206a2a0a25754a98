/*
 * Immutable record of four strings, marked @Keep so the shrinker keeps it.
 */
package core

import androidx.annotation.Keep

@Keep
data class AuthorizationData(
    val uuid: String,
    val platform: String,
    val type: String,
    val name: String
)
