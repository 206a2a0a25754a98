/*
 * Wraps a User Result, whether it is a success or an ApiError, in an UpdateProfileFinish action as
 * is.
 */
package app.charging

import app.action.Action
import app.action.UserAction
import app.error.ApiError
import app.http.Result

object UpdateProfileFinishMapper : (Result<ApiError, User>) -> Action {
    override fun invoke(it: Result<ApiError, User>): Action {
        return UserAction.UpdateProfileFinish(it)
    }
}
