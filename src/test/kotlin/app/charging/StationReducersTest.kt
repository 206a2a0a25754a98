/*
 * Tests the station-list and single-station reducers, the second against the BackendRule backend.
 * The `then` extension is the driver for both: it reduces a message, runs its effect and folds
 * each answered action back into the same reducer, so a test reads only the settled state. Filter
 * edits in the first test need no network, so they are folded with only the state half of each
 * result. The validation test fills the backend with a user and a session first, because
 * validating a connector also reloads that user's profile.
 */
package app.charging

import app.action.Action
import app.action.AppState
import app.action.StationAction
import app.action.StationListAction
import app.http.ElementNode
import app.http.Loader
import app.http.Result2
import backend.json
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.BackendRule
import testing.runNow

@RunWith(RobolectricTestRunner::class)
class StationReducersTest {
    @get:Rule
    val rule = BackendRule()

    private val start = AppState(deviceId = "device", firebaseToken = FirebaseToken(null, false))

    /** One step of a reducer: its effect is run here and what it answers is folded in. */
    private fun <A : Action> AppState.then(msg: A, reduce: (AppState, A) -> Pair<AppState, Loader<Action>>): AppState {
        val (state, io) = reduce(this, msg)
        // The cast expects each answered action to be of the same type A that the reducer accepts.
        @Suppress("UNCHECKED_CAST")
        return io.runNow().fold(state) { s, answer -> reduce(s, answer as A).first }
    }

    /**
     * Folds station-list messages through `reduceStationState` with the backend's HTTP executor.
     */
    private fun AppState.stations(msg: StationListAction) = then(msg) { s, m -> reduceStationState(rule.http, s, m) }

    /**
     * Folds single-station messages through `StationRepository.reduceState`.
     */
    private fun AppState.station(msg: StationAction) = then(msg) { s, m -> StationRepository.reduceState(rule.http, s, m) }

    @Test
    fun connectorsChosenOnTheirScreenEndInTheAppliedFilter() {
        val type2 = ConnectorType(ConnectorId("TYPE2"), "Type 2", null, emptyList())
        // The order matters: the connector choice is reset, the connector is added, and only then
        // is the connector filter applied and the whole filter applied. The provider set up front
        // should survive next to the new connector type.
        val state = listOf(StationListAction.ResetFilter, StationListAction.ResetConnectorFilter, StationListAction.AddConnectorToFilter(type2),
            StationListAction.ApplyConnectorFilter, StationListAction.ApplyFilter)
            .fold(start.copy(filter = Filter(provider = listOf(RoamingType.EON)))) { s, msg -> reduceStationState(rule.http, s, msg).first }
        assertEquals(Filter(connectorTypes = setOf(type2), provider = listOf(RoamingType.EON)), state.filter)
    }

    @Test
    fun validatingAConnectorTellsWhetherTheUserCanChargeAndRefreshesTheUser() {
        // The same user body with a different first name, so the profile stored in the backend can
        // be told apart from the one already in the state.
        fun user(firstName: String) = """{"email": "ann@example.com", "firstName": "$firstName", "password": "secret",
            "terms": {"version": 1, "seen": true, "approved": true}, "privacy": {"version": 1, "seen": true, "approved": true},
            "address": {"street": "Hlavná", "city": "Žilina", "country": "Slovakia", "zip": "01001"}}"""
        rule.backend.table("users")["ann@example.com"] = JsonParser.parseString(user("Ann")).asJsonObject
        // Session b1 belongs to the seeded user; the logged state below sends b1 as its bearer.
        rule.backend.table("sessions")["b1"] = json("id" to "b1", "email" to "ann@example.com")
        // The logged state holds the user with the old first name; finding the backend's first
        // name after validation shows the profile was reloaded.
        val logged = start.copy(session = SessionState.Logged(BearerToken("b1"), parseUser(ElementNode(JsonParser.parseString(user("Before"))))))

        val connector = EvseConnectorId(EvseId("SK*EVC*E0008"), ConnectorId("1"))
        val state = logged.station(StationAction.ValidateStation(connector))
        val validation = (state.validateStation[connector] as Result2.Success).value.data!!
        // The expected id, the charging permission and the AVAILABLE connector come from the
        // backend's data for this EVSE.
        assertEquals(Triple("st7", true, listOf(ConnectorStatus.AVAILABLE)), Triple(validation.id.id, validation.canUserCharge, validation.connectors.map { it.state }))
        assertEquals("Ann", (state.session as SessionState.Logged).user.firstName)
    }
}
