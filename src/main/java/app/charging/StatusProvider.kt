package app.charging

import app.action.UserAction

object StatusProvider : kotlin.jvm.internal.Lambda<UserAction.Stop>(0), kotlin.jvm.functions.Function0<UserAction.Stop> {
    override fun invoke(): UserAction.Stop {
        // Always yields the same Stop object, so every call gives one instance.
        return UserAction.Stop
    }
}
