package app.charging

import app.action.Action
import app.action.UserAction
import app.error.ApiError
import app.http.Result

object LoggedPlugMapper : kotlin.jvm.internal.Lambda<Action>(1), kotlin.jvm.functions.Function1<Result<ApiError, UserProfile>, Action> {
    override fun invoke(it: Result<ApiError, UserProfile>): Action {
        // Wraps any result, error or profile alike, in GetUnLoggedProfileFinish without inspecting
        // it.
        return UserAction.GetUnLoggedProfileFinish(it)
    }
}
