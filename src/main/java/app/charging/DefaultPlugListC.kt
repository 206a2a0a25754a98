package app.charging

import app.action.UserAction

object DefaultPlugListC : kotlin.jvm.internal.Lambda<kotlin.collections.List<UserAction>>(0), kotlin.jvm.functions.Function0<kotlin.collections.List<UserAction>> {
    override fun invoke(): List<UserAction> {
        // A new list on each call, ordered ResetUnregisterCard, UpdateUnLoggedProfile, then UpdateProfile.
        return listOf(UserAction.ResetUnregisterCard, UserAction.UpdateUnLoggedProfile, UserAction.UpdateProfile)
    }
}
