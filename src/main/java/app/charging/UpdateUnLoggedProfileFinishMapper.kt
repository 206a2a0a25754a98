/*
 * Wraps a UserProfile Result in an UpdateUnLoggedProfileFinish action, passing both errors and
 * profiles through as they are.
 */
package app.charging

import app.action.Action
import app.action.UserAction
import app.error.ApiError
import app.http.Result

object UpdateUnLoggedProfileFinishMapper : (Result<ApiError, UserProfile>) -> Action {
    override fun invoke(it: Result<ApiError, UserProfile>): Action {
        return UserAction.UpdateUnLoggedProfileFinish(it)
    }
}
