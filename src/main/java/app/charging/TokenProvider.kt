package app.charging

import app.action.UserAction

object TokenProvider : kotlin.jvm.internal.Lambda<UserAction.Pause>(0), kotlin.jvm.functions.Function0<UserAction.Pause> {
    override fun invoke(): UserAction.Pause {
        // Returns the Pause object, and every call yields the same instance.
        return UserAction.Pause
    }
}
