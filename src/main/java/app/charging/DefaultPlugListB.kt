package app.charging

import app.action.UserAction

object DefaultPlugListB : kotlin.jvm.internal.Lambda<kotlin.collections.List<UserAction>>(0), kotlin.jvm.functions.Function0<kotlin.collections.List<UserAction>> {
    override fun invoke(): List<UserAction> {
        // Builds a fresh list on every call, with ResetUnregisterDevice before GetDevices.
        return listOf(UserAction.ResetUnregisterDevice, UserAction.GetDevices)
    }
}
