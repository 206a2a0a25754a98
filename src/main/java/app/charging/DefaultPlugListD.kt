package app.charging

import app.action.UserAction

object DefaultPlugListD : kotlin.jvm.internal.Lambda<kotlin.collections.List<UserAction>>(0), kotlin.jvm.functions.Function0<kotlin.collections.List<UserAction>> {
    override fun invoke(): List<UserAction> {
        // ResetEditProfile comes before UpdateProfile, and a new list is built on each call.
        return listOf(UserAction.ResetEditProfile, UserAction.UpdateProfile)
    }
}
