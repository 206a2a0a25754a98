/*
 * Tests the terms reducer against the BackendRule backend, starting from a seeded user, a session
 * and a not-logged state that carries that session's bearer. `send` reduces an event, keeps the
 * new state and runs the effect. It feeds any answered terms events back into itself and hands
 * every other action back to the test. Loading fills the terms and privacy documents; accepting
 * them writes the consent onto the backend user and answers a profile update.
 */
package app.charging

import app.action.Action
import app.action.UserAction
import app.action.AppState
import app.action.TermsEvents
import app.http.Result2
import backend.json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import testing.BackendRule
import testing.runNow

class TermsRepositoryTest {
    @get:Rule
    val rule = BackendRule()
    private lateinit var state: AppState

    @Before
    fun logIn() {
        rule.backend.table("users")["payer@example.com"] = json("email" to "payer@example.com")
        rule.backend.table("sessions")["bearer-1"] = json("id" to "bearer-1", "email" to "payer@example.com")
        // The bearer matches the seeded session, so backend calls run as that user even though the
        // session is not logged in.
        state = AppState("device-1", session = SessionState.NotLogged(BearerToken("bearer-1"), emptyList()), firebaseToken = FirebaseToken(null, false))
    }

    // Reduces the event, runs its effect and feeds the terms events back; returns the others.
    private fun send(event: TermsEvents): List<Action> {
        val (next, io) = TermsRepository.reduceState(rule.http, state, event)
        state = next
        // Recursion keeps following terms events until none remain; the list holds only the
        // actions meant for other reducers.
        return io.runNow().flatMap { if (it is TermsEvents) send(it) else listOf(it) }
    }

    @Test
    fun loadsTheDocuments() {
        send(TermsEvents.LoadTerms)
        send(TermsEvents.LoadPrivacyState)
        // The terms document has its own version field for individuals, checked here as 1.
        assertEquals(1, (state.terms as Result2.Success).value.data!!.versionIndividual)
        assertEquals(1, (state.privacy as Result2.Success).value.data!!.version)
    }

    @Test
    fun acceptsTheCurrentVersionsOnTheUserThenRefreshesTheProfile() {
        // Accepting terms answers only `UserAction.UpdateProfile`, so the profile is reloaded
        // after the backend changes.
        assertEquals(listOf(UserAction.UpdateProfile), send(TermsEvents.AcceptTerms(1, true, "INDIVIDUAL")))
        // The stored user now has its terms marked with version 1, seen and approved.
        assertEquals(json("version" to 1, "seen" to true, "approved" to true), rule.backend.table("users").getValue("payer@example.com").get("terms"))
        // The consent dialog names no version: the current one is taken.
        assertEquals(listOf(UserAction.UpdateProfile), send(TermsEvents.Accept(privacy = true)))
        assertEquals(1, rule.backend.table("users").getValue("payer@example.com").getAsJsonObject("privacy").get("version").asInt)
        // Showing the dialog again puts the privacy acceptance state back to idle.
        send(TermsEvents.Show)
        assertEquals(Result2.Idle, state.acceptPrivacy)
    }
}
