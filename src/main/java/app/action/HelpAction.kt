/*
 * Groups the help actions: a start object and a Finished class holding a Result with a Help
 * payload for fetching help, an incident report whose Finished class holds a Result with a Unit
 * payload, and a reset object.
 */
package app.action

import app.api.ApiError
import app.charging.Help
import app.charging.StationId
import app.http.Result

sealed class HelpAction : Action() {

    object GetHelpStart : HelpAction()
    data class GetHelpFinished(val result: Result<ApiError, Help>) : HelpAction()

    /**
     * The contact fields default to null and may be left out, but message, description and photos
     * have no default and must always be given.
     */
    data class ReportIncident(
        val stationId: StationId,
        val name: String? = null,
        val surname: String? = null,
        val email: String? = null,
        val phone: String? = null,
        val message: String,
        val description: String,
        val photos: List<Int>,
    ) : HelpAction()

    data class ReportIncidentFinished(val result: Result<ApiError, Unit>) : HelpAction()

    object ReportIncidentReset : HelpAction()
}
