package app.charging

import app.action.Action
import app.action.InboxAction
import app.action.UserAction

object DefaultFilterList : kotlin.jvm.internal.Lambda<kotlin.collections.List<Action>>(0), kotlin.jvm.functions.Function0<kotlin.collections.List<Action>> {
    override fun invoke(): List<Action> {
        // Mixes a user action and an inbox action, hence the broader Action type.
        return listOf(UserAction.ResetUseAction, InboxAction.LoadMoreInboxStart)
    }
}
