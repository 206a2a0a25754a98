/*
 * Supplies a new two-action list on each call: ClearData first, then Subscribe.
 */
package app.charging

import app.action.Action
import app.action.SubscriptionAction
import app.action.UserAction

object ClearDataAndSubscribeActions : () -> List<Action> {
    override fun invoke(): List<Action> {
        return listOf(UserAction.ClearData, SubscriptionAction.Subscribe)
    }
}
