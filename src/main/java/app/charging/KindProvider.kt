package app.charging

import app.action.UserAction

object KindProvider : kotlin.jvm.internal.Lambda<UserAction.Logout>(0), kotlin.jvm.functions.Function0<UserAction.Logout> {
    override fun invoke(): UserAction.Logout {
        // Returns the single Logout object, and every call gives the same instance.
        return UserAction.Logout
    }
}
