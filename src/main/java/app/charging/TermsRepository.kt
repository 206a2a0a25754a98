/*
 * Runs the terms and privacy flow as events. Each Load or Accept event passes its state slot
 * through reloadIfNeeded or updateIfNeeded, which returns the new slot and a Loader. That Loader
 * runs one of the fetch or accept functions below, and each of those emits the matching Finish
 * event. A Finish event stores the result. For an accept, it also writes the answer into the
 * loaded profile and may ask for one profile reload. Accepted, Done and Clear reset both accept
 * slots to Idle. Show and ShowGdpr reset only the privacy one.
 */
package app.charging

import app.action.Action
import app.action.UserAction
import app.action.AppState
import app.action.TermsEvents
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.http.DataState
import app.http.JsonNode
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.buildJsonBody
import app.http.child
import app.http.getInt
import app.http.getString
import app.http.noIo
import app.http.reloadIfNeeded
import app.http.rightOrNull
import app.http.singleIo
import app.http.toLoadState
import app.http.updateIfNeeded
import app.network.execute
import app.network.executeJson
import okhttp3.Response

/**
 * The terms and privacy documents (public, so loaded without a token) and their acceptance, which
 * the user's profile then shows (User.terms and User.privacy), so it is refreshed after.
 */
object TermsRepository {
    /**
     * Returns the next state together with the I/O to run. The http function is not called here;
     * it is only handed to the loader builders.
     */
    fun reduceState(http: (Request) -> Result<NetworkError, Response>, state: AppState, msg: TermsEvents): Pair<AppState, Loader<Action>> = when (msg) {
        is TermsEvents.LoadTerms -> {
            // LoadTerms goes through reloadIfNeeded, while LoadTermsState goes through
            // updateIfNeeded. Both hand the same terms fetch as the loader.
            val (terms, io) = state.terms.reloadIfNeeded(loader = fetchTerms(http))
            state.copy(terms = terms) to io
        }
        is TermsEvents.LoadTermsState -> {
            val (terms, io) = state.terms.updateIfNeeded(loader = fetchTerms(http))
            state.copy(terms = terms) to io
        }
        is TermsEvents.LoadTermsFinish -> state.copy(terms = msg.result.toLoadState()) to noIo()
        is TermsEvents.LoadPrivacy -> {
            val (privacy, io) = state.privacy.reloadIfNeeded(loader = fetchPrivacy(http))
            state.copy(privacy = privacy) to io
        }
        is TermsEvents.LoadPrivacyState -> {
            val (privacy, io) = state.privacy.updateIfNeeded(loader = fetchPrivacy(http))
            state.copy(privacy = privacy) to io
        }
        is TermsEvents.LoadPrivacyFinish -> state.copy(privacy = msg.result.toLoadState()) to noIo()

        is TermsEvents.AcceptTerms -> state.withUserToken { token ->
            val (accept, io) = state.acceptTerms.updateIfNeeded(loader = acceptTerms(http, token, msg.version, msg.accepted, msg.type))
            // The Finish event carries the sent version and answer, so the reducer can build
            // UserTerms without reading a response body.
            state.copy(acceptTerms = accept) to io
        }
        is TermsEvents.AcceptTermsFinish -> state.copy(
            acceptTerms = msg.result.toLoadState(),
            profile = state.withAnswer(msg.result) { it.copy(terms = UserTerms(msg.version, seen = true, approved = msg.accepted)) }
        ) to refreshProfileAfter(msg.result, state.acceptPrivacy)
        is TermsEvents.AcceptPrivacy -> state.withUserToken { token ->
            val (accept, io) = state.acceptPrivacy.updateIfNeeded(loader = acceptPrivacy(http, token, msg.version, msg.accepted))
            // Either Finish event asks for UpdateProfile only when the other accept slot is not
            // Pending. For example, if terms finish while privacy is Pending, nothing is reloaded.
            // When privacy then finishes, acceptTerms holds its stored result, which is no longer
            // Pending, so the reload is asked for once.
            state.copy(acceptPrivacy = accept) to io
        }
        is TermsEvents.Accept -> state.withUserToken { token ->
            val version = state.privacy.rightOrNull?.data?.version ?: state.profile.rightOrNull?.data?.privacy?.version
            // The version comes from the loaded privacy document first, then from the profile's
            // privacy answer. If neither is loaded it stays null and is left out of the request.
            val (accept, io) = state.acceptPrivacy.updateIfNeeded(loader = acceptPrivacy(http, token, version, msg.privacy))
            // Accept shares the acceptPrivacy slot and the AcceptPrivacyFinish path with
            // AcceptPrivacy. Its msg.privacy becomes the approved flag.
            state.copy(acceptPrivacy = accept) to io
        }
        is TermsEvents.AcceptPrivacyFinish -> state.copy(
            acceptPrivacy = msg.result.toLoadState(),
            profile = state.withAnswer(msg.result) { it.copy(privacy = UserTerms(msg.version ?: it.privacy.version, seen = true, approved = msg.accepted)) }
        ) to refreshProfileAfter(msg.result, state.acceptTerms)

        is TermsEvents.Accepted, is TermsEvents.Done, is TermsEvents.Clear ->
            state.copy(acceptTerms = Result2.Idle, acceptPrivacy = Result2.Idle) to noIo()
        is TermsEvents.Show, is TermsEvents.ShowGdpr -> state.copy(acceptPrivacy = Result2.Idle) to noIo()
    }

    /**
     * A saved answer stands in the profile at once, so a screen that reads the profile while it
     * reloads doesn't ask again.
     */
    private fun AppState.withAnswer(result: Result<ApiError, Unit>, answer: (User) -> User): Result2<ApiError, DataState<User>> =
        if (result is Result.Value && profile is Result2.Success) profile.copy(value = profile.value.copy(data = answer(profile.value.data))) else profile

    /**
     * The terms and the privacy answers are sent together, and the profile is reloaded once neither
     * is still on its way: a reload asked for while another runs is skipped, and the one running
     * may have read the profile before the later answer was saved.
     */
    private fun refreshProfileAfter(result: Result<ApiError, Unit>, other: Result2<ApiError, DataState<Unit>>): Loader<Action> =
        if (result is Result.Value && other !is Result2.Pending) singleIo { UserAction.UpdateProfile } else noIo()
}

/**
 * The terms GET carries no auth headers. Its JSON is parsed by parseTermsDocuments, and the result
 * goes into LoadTermsFinish, where toLoadState stores it.
 */
fun fetchTerms(http: (Request) -> Result<NetworkError, Response>): Loader<Action> = singleIo {
    TermsEvents.LoadTermsFinish(executeJson(Request.GetRequest(apiUrl("v4.3/terms")), http, ::parseTermsDocuments))
}

fun fetchPrivacy(http: (Request) -> Result<NetworkError, Response>): Loader<Action> = singleIo {
    // The privacy document is read from the "version" integer and the "text" string of the
    // response.
    TermsEvents.LoadPrivacyFinish(executeJson(Request.GetRequest(apiUrl("v4.3/privacy")), http) { Privacy(it.child("version").getInt(), it.child("text").getString()) })
}

fun acceptTerms(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, version: Int, accepted: Boolean, type: String): Loader<Action> = singleIo {
    val body = buildJsonBody {
        "version" put version
        "approved" put accepted
        "type" putJson type
    }
    // The PUT carries the bearer token. execute yields only success or an ApiError, and either one
    // is wrapped in AcceptTermsFinish together with the version and answer that were sent.
    TermsEvents.AcceptTermsFinish(execute(Request.PutRequest(apiUrl("v4.3/me/terms"), authHeaders(token), body), http), version, accepted)
}

/**
 * Without a version the backend takes its current one.
 */
fun acceptPrivacy(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, version: Int?, accepted: Boolean): Loader<Action> = singleIo {
    val body = buildJsonBody {
        // When the version is null, the "version" key is missing from the body entirely rather
        // than written as null.
        version?.let { "version" put it }
        "approved" put accepted
    }
    // The null version is passed on as well. AcceptPrivacyFinish then keeps the profile's previous
    // privacy version and marks it seen with the new answer.
    TermsEvents.AcceptPrivacyFinish(execute(Request.PutRequest(apiUrl("v4.3/me/privacy"), authHeaders(token), body), http), version, accepted)
}

/**
 * Two documents come in one response, each a version and a text: the legal one and the individual
 * one.
 */
fun parseTermsDocuments(json: JsonNode): Terms = Terms(
    versionLegal = json.child("versionLegal").getInt(),
    textLegal = json.child("textLegal").getString(),
    versionIndividual = json.child("versionIndividual").getInt(),
    textIndividual = json.child("textIndividual").getString()
)
