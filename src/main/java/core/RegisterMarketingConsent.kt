/*
 * Three consent flags in an immutable record, marked @Keep so the shrinker keeps it.
 */
package core

import androidx.annotation.Keep

@Keep
data class RegisterMarketingConsent(
    val marketingGeneral: Boolean,
    val marketingPersonal: Boolean,
    val marketingResearch: Boolean
)
