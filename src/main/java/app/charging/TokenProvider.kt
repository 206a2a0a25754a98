package app.charging

import app.action.UserAction

object TokenProvider : kotlin.jvm.internal.Lambda<UserAction.ResetForgotPassword>(0), kotlin.jvm.functions.Function0<UserAction.ResetForgotPassword> {
    override fun invoke(): UserAction.ResetForgotPassword {
        // Returns the ResetForgotPassword object, and every call yields the same instance.
        return UserAction.ResetForgotPassword
    }
}
