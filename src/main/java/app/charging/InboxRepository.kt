/*
 * Loads inbox items page by page and keeps the paging state in AppState.inbox. fetchInbox sends a
 * GET with the given offset and a limit of 10, parses the reply with parseInbox and wraps the
 * result in the caller's message. reduceState turns each Start action into such a loader and each
 * Finished action into a new inbox state with no further IO. Every branch runs inside
 * withUserToken, and the token's headers go on each request. The limit of 10 in the URL must stay
 * equal to the page-size checks in the reducer.
 */
package app.charging

import app.action.Action as AppMessage
import app.action.AppState
import app.action.InboxAction
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.network.executeJson as fetchJson
import app.http.*
import okhttp3.Response
import app.charging.BearerToken as AuthToken
import app.http.JsonNode as Json
import app.http.updateIfNeeded as updateIfStale

/**
 * Builds a single-IO loader; the message lambda chooses which Finished action carries the parsed
 * list or ApiError back to reduceState.
 */
fun fetchInbox(
    token: AuthToken,
    http: (Request) -> Result<NetworkError, Response>,
    offset: Long,
    message: (Result<ApiError, List<InboxItem>>) -> AppMessage
): Loader<AppMessage> =
    singleIo {
        val result = fetchJson(
            Request.GetRequest(apiUrl("v4.3/inbox?offset=${offset}&limit=10"), authHeaders(token)),
            http,
            ::parseInbox
        )
        message(result)
    }

fun parseInbox(json: Json): List<InboxItem> =
    json.child("inbox").getListOrNull()?.map { item ->
        val cover = item.child("cover").getString()
        val id = ItemId(item.child("id").getString())
        val datetime = item.child("datetime").getLong()
        val title = item.child("title").getString()
        val content = item.child("content").getString()
        // Only the three action fields are read with OrNull getters, so an item may omit them; the
        // other five fields are always read with plain getters.
        val actionMessage = item.child("actionMessage").getStringOrNull()
        val action = item.child("action").getStringOrNull()
        val actionTitle = item.child("actionTitle").getStringOrNull()

        InboxItem(
            cover = cover,
            id = id,
            datetime = datetime,
            title = title,
            content = content,
            actionTitle = actionTitle,
            action = action,
            actionMessage = actionMessage
        )
    }.orEmpty()

fun parseAttachment(json: Json): Attachment =
    Attachment(
        id = json.child("id").getInt(),
        url = json.child("url").getString(),
        filename = json.child("filename").getString()
    )

// A full page of 10 items means more may follow; the loaded size is the next offset.
fun reduceState(
    http: (Request) -> Result<NetworkError, Response>,
    state: AppState,
    msg: InboxAction
): Pair<AppState, Loader<AppMessage>> =
    withUserToken(state) { token ->
        when (msg) {
            is InboxAction.GetInboxStart -> {
                // The first load always starts at offset 0; updateIfStale returns the new inbox
                // state paired with the loader to run.
                val next = state.inbox.updateIfStale(
                    cmd = fetchInbox(token, http, 0) { result ->
                        InboxAction.GetInboxFinished(result)
                    }
                )
                state.copy(inbox = next.first) to next.second
            }
            is InboxAction.GetInboxFinished ->
                state.copy(
                    inbox = msg.result.toLoadState(
                        {
                            // With a limit of 10, a page of 10 items counts as possibly having
                            // more, while a page of 7 ends paging.
                            it.size == 10
                        },
                        {
                            it.size.toLong()
                        })
                ) to noIo()
            is InboxAction.RefreshInboxStart -> {
                // A refresh also starts again from offset 0, since it reloads the first page.
                val next = state.inbox.startRefresh(
                    fetchInbox(token, http, 0) { result ->
                        InboxAction.RefreshInboxFinished(
                            result
                        )
                    }
                )
                state.copy(inbox = next.first) to next.second
            }
            is InboxAction.RefreshInboxFinished ->
                state.copy(
                    inbox = state.inbox.withResult(
                        {
                            it.size == 10
                        },
                        {
                            it.size.toLong()
                        },
                        msg.result
                    )
                ) to noIo()
            is InboxAction.LoadMoreInboxStart -> {
                // The next request starts at the stored offset; after a first page of 10 it asks
                // for offset=10.
                val next = state.inbox.loadIfNotLoading { loaded ->
                    fetchInbox(token, http, loaded.offset) { result ->
                        InboxAction.LoadMoreInboxFinished(result)
                    }
                }
                state.copy(inbox = next.first) to next.second
            }
            is InboxAction.LoadMoreInboxFinished ->
                state.copy(
                    inbox = state.inbox.appendResult(
                        msg.result,
                        {
                            it.size == 10
                        },
                        {
                            it.size.toLong()
                        },
                        { old, list ->
                            old.plus(list)
                        }
                    )
                ) to noIo()
        }
    }
