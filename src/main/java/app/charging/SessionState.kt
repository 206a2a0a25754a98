/*
 * A session is either empty, not logged in with a token and cards, or logged in with a token and a
 * user.
 */
package app.charging

import app.charging.BearerToken as AuthToken

sealed class SessionState {
    object EmptyState : SessionState()

    data class NotLogged(val token: AuthToken, val cards: List<Card>) : SessionState()

    data class Logged(val token: AuthToken, val user: User) : SessionState()
}
