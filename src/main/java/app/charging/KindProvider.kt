package app.charging

import app.action.UserAction

object KindProvider : kotlin.jvm.internal.Lambda<UserAction.ResetAuthorization>(0), kotlin.jvm.functions.Function0<UserAction.ResetAuthorization> {
    override fun invoke(): UserAction.ResetAuthorization {
        // Returns the single ResetAuthorization object, and every call gives the same instance.
        return UserAction.ResetAuthorization
    }
}
