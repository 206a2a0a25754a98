package app.charging

import app.action.UserAction

object ResetChangeProgramAndUpdateProfileActions : () -> List<UserAction> {
    override fun invoke(): List<UserAction> {
        // Builds a fresh two-item list on each call, ResetChangeProgram before UpdateProfile.
        return listOf(UserAction.ResetChangeProgram, UserAction.UpdateProfile)
    }
}
