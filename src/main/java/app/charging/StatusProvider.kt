package app.charging

import app.action.UserAction

object StatusProvider : kotlin.jvm.internal.Lambda<UserAction.ResetRequestRFID>(0), kotlin.jvm.functions.Function0<UserAction.ResetRequestRFID> {
    override fun invoke(): UserAction.ResetRequestRFID {
        // Always yields the same Stop object, so every call gives one instance.
        return UserAction.ResetRequestRFID
    }
}
