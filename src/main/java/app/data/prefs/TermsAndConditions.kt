package app.data.prefs

/**
 * Four independent flags; data class equality compares all of them.
 */
data class TermsAndConditions (
    val mustAnswer : Boolean,
    val logged : Boolean,
    val terms : Boolean,
    val privacy : Boolean
)
