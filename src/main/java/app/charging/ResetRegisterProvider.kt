package app.charging

import app.action.UserAction

object ResetRegisterProvider : () -> UserAction.ResetRegister {
    override fun invoke(): UserAction.ResetRegister {
        // Returns the single ResetRegister object, and every call gives the same instance.
        return UserAction.ResetRegister
    }
}
