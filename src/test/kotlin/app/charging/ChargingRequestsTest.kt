/*
 * Runs ChargingRequests.reduceState on plain AppState values against the rule's HTTP client,
 * checking both the state it returns and the rows the backend keeps. One test goes from starting a
 * session, through its status, to stopping it into history and an invoice. The other checks that
 * stopping with no session fails with 404 and then resets.
 */
package app.charging

import app.action.Action
import app.action.AppState
import app.action.ChargingEvent
import app.api.ApiError
import app.http.NetworkError
import app.http.Result2
import backend.json
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.BackendRule
import testing.runNow
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ChargingRequestsTest {
    @get:Rule val rule = BackendRule()

    /**
     * Matches the connector's evseId in the seeded station row, so starting on it finds the
     * station "Square".
     */
    private val evse = EvseId("SK*T*E1")

    private fun setUp(): AppState {
        // Token "tok" resolves to this driver's email, so requests made with BearerToken("tok")
        // act as that user.
        rule.backend.table("sessions")["tok"] = json("email" to "driver@example.com")
        rule.backend.table("users")["driver@example.com"] = json("email" to "driver@example.com")
        rule.backend.table("stations")["s1"] = JsonParser.parseString(
            """{"id": "s1", "name": "Square", "location": {"latitude": 48.1, "longitude": 17.1}, "address": {"city": "Town"},
               "connectors": [{"id": "1", "evseId": "${evse.id}", "type": {"id": "TYPE2", "name": "Type 2"}}]}"""
        ).asJsonObject
        return AppState("device", SessionState.NotLogged(BearerToken("tok"), emptyList()), firebaseToken = FirebaseToken(null, false))
    }

    // Reduces the action, runs its work and feeds each action it gives back, as the loop does.
    private fun run(state: AppState, action: ChargingEvent): AppState {
        val (next, io) = ChargingRequests.reduceState(rule.http, state, action)
        // Each returned action must be a ChargingEvent, since the cast throws otherwise. The
        // recursion stops when an action's work gives back an empty list.
        return io.runNow().fold(next) { s, a: Action -> run(s, a as ChargingEvent) }
    }

    @Test
    fun aStartedSessionChargesAndStopsIntoHistoryAndAnInvoice() {
        var state = run(setUp(), ChargingEvent.StartCharging(evse, ConnectorId("1"), null))
        val charging = state.chargingState as ChargingState.Charging
        assertEquals("Square", charging.station.name)
        assertEquals(Result2.Idle, state.startCharging)

        // An hour later the status shows the energy of an hour at 11 kW.
        rule.backend.table("chargingSessions").values.single().addProperty("startOfCharging", charging.startOfCharging - 3_600_000)
        state = run(state, ChargingEvent.GetChargingHistoryRequest)
        assertTrue((state.chargingState as ChargingState.Charging).chargedWattHours!! >= 11_000)

        // Stopping runs one step by hand, reducing only the single event the stop work returns and
        // not running what that event gives back. A follow-up such as ResetStopCharging would
        // otherwise clear stopCharging before it is read.
        state = ChargingRequests.reduceState(rule.http, state, ChargingEvent.StopCharging(evse, ConnectorId("1"), null)).let { (s, io) ->
            ChargingRequests.reduceState(rule.http, s, io.runNow().single() as ChargingEvent).first
        }
        val item = (state.stopCharging as Result2.Success).value.data!!
        assertTrue(item.wattHours >= 11_000)
        assertEquals(ChargingState.Idle, state.chargingState)

        val now = Calendar.getInstance()
        // Calendar months count from zero, so March gives 2 + 1 = 3.
        val key = HistoryKey(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR))
        state = run(state, ChargingEvent.GetChargingHistoryRequest)
        assertEquals(listOf(item), (state.chargingHistory[key] as Result2.Success).value.data!!.consumption)
        assertEquals("NOTPAID", rule.backend.table("invoices").values.single { it["userEmail"].asString == "driver@example.com" }["invoiceState"].asString)
    }

    @Test
    fun stopWithoutARunningSessionIsNotFound() {
        val (pending, io) = ChargingRequests.reduceState(rule.http, setUp(), ChargingEvent.StopCharging(evse, null, null))
        val (failed, reset) = ChargingRequests.reduceState(rule.http, pending, io.runNow().single() as ChargingEvent)
        // The backend's 404 arrives wrapped as ApiError.Network around a NetworkError.BadResponse.
        val error = ((failed.stopCharging as Result2.Failure).error as ApiError.Network).error
        assertEquals(404, (error as NetworkError.BadResponse).code)
        assertEquals(listOf(ChargingEvent.ResetStopCharging), reset.runNow())
    }
}
