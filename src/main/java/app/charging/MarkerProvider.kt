package app.charging

import app.action.UserAction

object MarkerProvider : kotlin.jvm.internal.Lambda<UserAction.ResetRegister>(0), kotlin.jvm.functions.Function0<UserAction.ResetRegister> {
    override fun invoke(): UserAction.ResetRegister {
        // Returns the single ResetRegister object, and every call gives the same instance.
        return UserAction.ResetRegister
    }
}
