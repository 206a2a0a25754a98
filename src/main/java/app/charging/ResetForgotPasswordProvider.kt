package app.charging

import app.action.UserAction

object ResetForgotPasswordProvider : () -> UserAction.ResetForgotPassword {
    override fun invoke(): UserAction.ResetForgotPassword {
        // Returns the ResetForgotPassword object, and every call yields the same instance.
        return UserAction.ResetForgotPassword
    }
}
