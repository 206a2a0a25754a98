/*
 * Wraps a UserProfile Result, whether it holds an ApiError or a profile, in
 * GetUnLoggedProfileFinish.
 */
package app.charging

import app.action.Action
import app.action.UserAction
import app.error.ApiError
import app.http.Result

object GetUnLoggedProfileFinishMapper : (Result<ApiError, UserProfile>) -> Action {
    override fun invoke(it: Result<ApiError, UserProfile>): Action {
        return UserAction.GetUnLoggedProfileFinish(it)
    }
}
