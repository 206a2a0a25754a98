/*
 * Builds the help and incident-report requests and folds their results into AppState. In
 * reduceState, GetHelpStart and ReportIncident ask their state slot's updateIfNeeded whether to
 * run fetchHelp or reportIncident. Those loaders wrap the request Result in GetHelpFinished or
 * ReportIncidentFinished, which re-enter the reducer. The finished actions store the result
 * through toLoadState. A finished report also emits ReportIncidentReset, which puts the report
 * slot back to Result2.Idle.
 */
package app.charging

import app.action.Action
import app.action.AppState
import app.action.HelpAction
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.http.JsonNode
import app.http.Loader
import app.http.Request
import app.http.Result2
import app.http.child
import app.http.getListOrNull
import app.http.getString
import app.http.getStringOrNull
import app.http.jsonBody
import app.http.noIo
import app.http.singleIo
import app.http.updateIfNeeded
import app.http.toLoadState
import app.network.executeJson as performJsonRequest
import app.network.execute as performRequest
import app.charging.BearerToken as AuthToken
import app.http.Result

/**
 * Posts an incident report for one station and turns the request's Result, which is Unit on
 * success, into an Action through message.
 */
fun reportIncident(
    token: AuthToken?,
    http: Http,
    stationId: StationId,
    firstName: String?,
    lastName: String?,
    email: String?,
    phone: String?,
    incidentMessage: String,
    description: String,
    photos: List<Int>,
    message: (Result<ApiError, Unit>) -> Action,
): Loader<Action> =
    singleIo {
        // The station id is placed in the path, so a station id of 42 gives
        // v4.3/stations/42/incident before apiUrl receives it.
        val url = apiUrl("v4.3/stations/${stationId.id}/incident")
        // Null contact fields are left out of the body rather than written, while message,
        // description and photos are always written; putArray is called even when photos is empty.
        val body = jsonBody {
            firstName?.let { putJson("firstName", it) }
            lastName?.let { putJson("lastName", it) }
            email?.let { putJson("email", it) }
            phone?.let { putJson("phone", it) }
            putJson("message", incidentMessage)
            putJson("description", description)
            putArray("photos", photos)
        }

        // No response body is parsed, and the request Result goes straight to message.
        performRequest(
            Request.PostRequest(
                url,
                authHeaders(token),
                body,
            ), http
        ).let(message)
    }

/**
 * Loads the help content with an authenticated GET and passes the parsed Result to message.
 */
fun fetchHelp(
    token: AuthToken?,
    http: Http,
    message: (Result<ApiError, Help>) -> Action,
): Loader<Action> =
    singleIo {
        // parseHelp is given as the parser, so on success the value is a Help built from the
        // response JSON.
        performJsonRequest(
            Request.GetRequest(
                apiUrl("v4.3/help"),
                authHeaders(token)
            ),
            http,
            ::parseHelp
        ).let(message)
    }

/**
 * When getListOrNull yields null for faq, the list is empty, and a null description becomes empty
 * text. Phone, and each FAQ entry's question and answer, are read with getString, with no
 * fallback.
 */
fun parseHelp(json: JsonNode): Help =
    Help(
        json.child("faq").getListOrNull()?.map {
            Faq(
                question = it.child("question").getString(),
                answer = it.child("answer").getString()
            )
        }.orEmpty(),
        phone = json.child("phone").getString(),
        description = json.child("description").getStringOrNull().orEmpty()
    )

/**
 * Maps one HelpAction to the next AppState and the Loader to run after it, with noIo where nothing
 * follows.
 */
fun reduceState(
    http: Http,
    state: AppState,
    msg: HelpAction,
): Pair<AppState, Loader<Action>> =
    withOptionalToken(state) { token ->
        when (msg) {
            is HelpAction.GetHelpStart -> {
                // updateIfNeeded decides from the current help state whether fetchHelp runs; the
                // returned value replaces it.
                val (help, io) = state.help.updateIfNeeded(
                    cmd = fetchHelp(token, http) {
                        // Routes the fetch result back into this reducer as GetHelpFinished.
                        HelpAction.GetHelpFinished(it)
                    }
                )
                state.copy(help = help) to io
            }

            is HelpAction.GetHelpFinished ->
                state.copy(help = msg.result.toLoadState()) to noIo()

            is HelpAction.ReportIncident -> {
                // The report request runs only when updateIfNeeded starts it for the current
                // reportIncident state.
                val (incident, io) = state.reportIncident.updateIfNeeded(
                    cmd = reportIncident(
                        token,
                        http,
                        msg.stationId,
                        msg.name,
                        msg.surname,
                        msg.email,
                        msg.phone,
                        msg.message,
                        msg.description,
                        msg.photos,
                    ) {
                        // The post result returns as ReportIncidentFinished, which is handled
                        // below.
                        HelpAction.ReportIncidentFinished(it)
                    }
                )
                state.copy(reportIncident = incident) to io
            }

            is HelpAction.ReportIncidentFinished ->
                state.copy(reportIncident = msg.result.toLoadState()) to singleIo {
                    // Right after the outcome is stored, this loader emits ReportIncidentReset, so
                    // the finished result stays in state only until that reset is reduced.
                    HelpAction.ReportIncidentReset
                }

            is HelpAction.ReportIncidentReset ->
                state.copy(reportIncident = Result2.Idle) to noIo()
        }
    }
