package app.http

import app.action.Action
import okhttp3.RequestBody

/**
 * The names under which the reducers call the helpers of Network.kt and LoadState.kt.
 */
fun jsonBody(block: JsonBuilder.() -> Unit): RequestBody = buildJsonBody(block)

/** updateIfNeeded with the default staleness check, taking the loader as `cmd` or by position. */
fun <A, B> Result2<A, DataState<B>>.updateIfNeeded(cmd: Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> =
    updateIfNeeded(loader = cmd)
