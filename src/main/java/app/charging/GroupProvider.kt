package app.charging

import app.action.UserAction

object GroupProvider : kotlin.jvm.internal.Lambda<UserAction.ChangePasswordRequest>(0), kotlin.jvm.functions.Function0<UserAction.ChangePasswordRequest> {
    override fun invoke(): UserAction.ChangePasswordRequest {
        // Returns the ChangePasswordRequest object, which carries no password data.
        return UserAction.ChangePasswordRequest
    }
}
