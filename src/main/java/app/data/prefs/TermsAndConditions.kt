/*
 * Immutable holder of four boolean flags with value equality.
 */
package app.data.prefs

data class TermsAndConditions (
    val isLogged : Boolean,
    val isMustAnswer : Boolean,
    val isPrivacy : Boolean,
    val isTerms : Boolean
)
