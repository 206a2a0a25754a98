package app.charging

import app.action.UserAction

object ResetAuthorizationProvider : () -> UserAction.ResetAuthorization {
    override fun invoke(): UserAction.ResetAuthorization {
        // Returns the single ResetAuthorization object, and every call gives the same instance.
        return UserAction.ResetAuthorization
    }
}
