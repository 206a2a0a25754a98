package app.action

import app.api.ApiError
import app.charging.Privacy
import app.charging.Terms
import app.http.Result

/**
 * The terms and privacy documents, and their acceptance by the user.
 */
sealed class TermsEvents : Action() {
    // Load the documents afresh, before the terms screen opens.
    object LoadTerms : TermsEvents()
    object LoadPrivacy : TermsEvents()

    // Load them when not loaded yet, failed or stale: the screen itself and its retry.
    object LoadTermsState : TermsEvents()
    object LoadPrivacyState : TermsEvents()

    data class LoadTermsFinish(val result: Result<ApiError, Terms>) : TermsEvents()
    data class LoadPrivacyFinish(val result: Result<ApiError, Privacy>) : TermsEvents()

    /**
     * type is "INDIVIDUAL" or "LEGAL", the terms whose version is given.
     */
    data class AcceptTerms(val version: Int, val accepted: Boolean, val type: String) : TermsEvents()
    data class AcceptTermsFinish(val result: Result<ApiError, Unit>, val version: Int, val accepted: Boolean) : TermsEvents()
    data class AcceptPrivacy(val version: Int, val accepted: Boolean) : TermsEvents()

    /**
     * The privacy consent of a dialog, for the version loaded or else the one the user has.
     */
    data class Accept(val privacy: Boolean) : TermsEvents()
    // version is null where the backend took its current one.
    data class AcceptPrivacyFinish(val result: Result<ApiError, Unit>, val version: Int?, val accepted: Boolean) : TermsEvents()

    // A screen has handled an acceptance result: both results go back to Idle.
    object Accepted : TermsEvents()
    object Done : TermsEvents()
    object Clear : TermsEvents()

    // Home on opening and after a privacy result, and the terms screen of a legal person, which
    // accepts no privacy policy: the privacy result goes back to Idle.
    object Show : TermsEvents()
    object ShowGdpr : TermsEvents()
}

/**
 * The consent dialog's name for accepting the privacy policy.
 */
object ConsentAction {
    fun SetConsent(agreed: Boolean) = TermsEvents.Accept(privacy = agreed)
}
