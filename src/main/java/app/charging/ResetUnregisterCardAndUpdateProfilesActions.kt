package app.charging

import app.action.UserAction

object ResetUnregisterCardAndUpdateProfilesActions : () -> List<UserAction> {
    override fun invoke(): List<UserAction> {
        // A new list on each call, ordered ResetUnregisterCard, UpdateUnLoggedProfile, then UpdateProfile.
        return listOf(UserAction.ResetUnregisterCard, UserAction.UpdateUnLoggedProfile, UserAction.UpdateProfile)
    }
}
