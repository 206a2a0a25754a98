/*
 * Models three inbox operations (initial get, load more and refresh), each as a Start object with
 * no parameters and a Finished class holding a Result typed with ApiError and a list of InboxItem.
 */
package app.action

import app.api.ApiError
import app.charging.InboxItem
import app.http.Result

sealed class InboxAction : Action() {
    object GetInboxStart : InboxAction()
    data class GetInboxFinished(val result: Result<ApiError, List<InboxItem>>) : InboxAction()

    /**
     * The Finished classes for load more and refresh hold the same type, so a receiver can tell
     * them apart only by their class.
     */
    object LoadMoreInboxStart : InboxAction()
    data class LoadMoreInboxFinished(val result: Result<ApiError, List<InboxItem>>) : InboxAction()

    object RefreshInboxStart : InboxAction()
    data class RefreshInboxFinished(val result: Result<ApiError, List<InboxItem>>) : InboxAction()
}
