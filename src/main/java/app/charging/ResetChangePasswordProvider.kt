package app.charging

import app.action.UserAction

object ResetChangePasswordProvider : () -> UserAction.ResetChangePassword {
    override fun invoke(): UserAction.ResetChangePassword {
        // Returns the ResetChangePassword object, which carries no password data.
        return UserAction.ResetChangePassword
    }
}
