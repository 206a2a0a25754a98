package app.charging

import app.action.UserAction

object DefaultPlugList : kotlin.jvm.internal.Lambda<kotlin.collections.List<UserAction>>(0), kotlin.jvm.functions.Function0<kotlin.collections.List<UserAction>> {
    override fun invoke(): List<UserAction> {
        // Builds a fresh two-item list on each call, ResetChangeProgram before UpdateProfile.
        return listOf(UserAction.ResetChangeProgram, UserAction.UpdateProfile)
    }
}
