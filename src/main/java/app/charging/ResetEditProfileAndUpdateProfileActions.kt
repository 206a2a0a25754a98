package app.charging

import app.action.UserAction

object ResetEditProfileAndUpdateProfileActions : () -> List<UserAction> {
    override fun invoke(): List<UserAction> {
        // ResetEditProfile comes before UpdateProfile, and a new list is built on each call.
        return listOf(UserAction.ResetEditProfile, UserAction.UpdateProfile)
    }
}
