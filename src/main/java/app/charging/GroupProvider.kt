package app.charging

import app.action.UserAction

object GroupProvider : kotlin.jvm.internal.Lambda<UserAction.ResetChangePassword>(0), kotlin.jvm.functions.Function0<UserAction.ResetChangePassword> {
    override fun invoke(): UserAction.ResetChangePassword {
        // Returns the ResetChangePassword object, which carries no password data.
        return UserAction.ResetChangePassword
    }
}
