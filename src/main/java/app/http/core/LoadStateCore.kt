// The pure helpers of app/http/LoadState.kt, copied as they are: that file is not in the build yet,
// since its loadMoreView needs the UI helpers. Once it compiles, the importers of this package
// import the same names from app.http, and this file goes.
package app.http.core

import app.action.Action
import app.api.ApiError
import app.http.Async
import app.http.DataState
import app.http.Loader
import app.http.Result
import app.http.Result2
import app.http.noIO
import app.time.isOlderThan
import app.time.minutes
import app.time.now

fun <A,B> Result2<A, DataState<B>>.updateIfNeeded(updateIf: (DataState<B>) -> Boolean = { it.fetchedAt.isOlderThan(5.minutes) }, loader: Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Failure, Result2.Idle -> Result2.Pending to loader
    is Result2.Pending -> this to noIO()
    is Result2.Success -> reloadIfFlag(loader, updateIf(value))
}

fun <A, B> Result2<A, B>.reloadIfNeeded(reloadIf: (B) -> Boolean = { true }, loader: Loader<Action>): Pair<Result2<A, B>, Loader<Action>> = when(this) {
    is Result2.Idle, is Result2.Failure -> Result2.Pending to loader
    is Result2.Pending -> this to noIO()
    is Result2.Success -> if (reloadIf(value)) Result2.Pending to loader else this to noIO()
}

fun <A, B> Result2<A, DataState<B>>.startLoadingMore(loader: Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Success -> if (value.refresh !is Async.Loading) copy(
        value = value.copy(
            refresh = Async.Loading
        )
    ) to loader else this to noIO()
    else -> this to noIO()
}

fun <E, V> Result<E, V>.toLoadState(canLoadMore: (V) -> Boolean = { true }, offset: (V) -> Long = { 0 }): Result2<E, DataState<V>> = when (this) {
    is Result.Value -> Result2.Success(
        DataState(
            fetchedAt = now(),
            refresh = Async.Uninitialized,
            loadMore = Async.Uninitialized,
            update = Async.Uninitialized,
            canLoadMore = canLoadMore(value),
            offset = offset(value),
            data = value
        )
    )
    is Result.Failure -> Result2.Failure(
        value
    )
}

fun <A, B> Result2<A, DataState<B>>.reloadIfFlag(loader: Loader<Action>, flag: Boolean): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Success -> when {
        value.refresh is Async.Loading -> this to noIO()
        value.update is Async.Loading -> this to noIO()
        !flag -> this to noIO()
        else -> {
            val newState = copy(
                value = value.copy(
                    update = Async.Loading
                )
            )
            newState to loader
        }
    }
    else -> this to noIO()
}

fun <E : ApiError, V: Any> Result2<ApiError, DataState<V>>.withResult(
    canLoadMore: (V) -> Boolean = { true },
    offset: (V) -> Long = { 0 },
    result: Result<E, V>
): Result2<ApiError, DataState<V>> = when (result) {
    is Result.Failure -> when (this) {
        is Result2.Success -> copy(
            value = value.copy(
                refresh = Async.Fail(
                    result.value
                )
            )
        )
        else -> this
    }
    is Result.Value -> Result2.Success(
        value = DataState(
            fetchedAt = now(),
            refresh = Async.Uninitialized,
            loadMore = Async.Uninitialized,
            update = Async.Uninitialized,
            canLoadMore = canLoadMore(result.value),
            offset = offset(result.value),
            data = result.value
        )
    )
}
