/*
 * Builds a new list on each call: ResetUseAction from the user actions, then InboxAction's
 * LoadMoreInboxStart.
 */
package app.charging

import app.action.Action
import app.action.InboxAction
import app.action.UserAction

object ResetUseActionAndLoadMoreInboxActions : () -> List<Action> {
    override fun invoke(): List<Action> {
        return listOf(UserAction.ResetUseAction, InboxAction.LoadMoreInboxStart)
    }
}
