package app.charging

import app.action.UserAction

object ResetRequestRFIDProvider : () -> UserAction.ResetRequestRFID {
    override fun invoke(): UserAction.ResetRequestRFID {
        // Always yields the same ResetRequestRFID object, so every call gives one instance.
        return UserAction.ResetRequestRFID
    }
}
