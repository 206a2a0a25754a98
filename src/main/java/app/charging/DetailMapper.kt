package app.charging

import app.action.Action
import app.action.UserAction
import app.error.ApiError
import app.http.Result

object DetailMapper : kotlin.jvm.internal.Lambda<Action>(1), kotlin.jvm.functions.Function1<Result<ApiError, User>, Action> {
    override fun invoke(it: Result<ApiError, User>): Action {
        // Any result, error or user, is wrapped unchanged in UpdateProfileFinish.
        return UserAction.UpdateProfileFinish(it)
    }
}
