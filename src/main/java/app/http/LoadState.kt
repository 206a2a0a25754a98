/*
 * Drives the loading lifecycle of screen data held as a Result2 that wraps a DataState. Request
 * helpers return the next state paired with the Loader to run, or with noIO() when a request is
 * already running or not allowed. They mark the matching Async flag (refresh, update or loadMore)
 * as Loading. Result helpers then fold a finished Result back in, either clearing that flag or
 * storing the error in it. appendResult only merges a page while loadMore is Loading, so
 * loadIfNotLoading must run first.
 */
package app.http

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.action.Action
import app.api.ApiError
import app.base.dispatchEvent
import app.time.isOlderThan
import app.time.minutes
import app.time.now
import app.ui2.setVisible
import sk.zse.drive.R

/**
 * Only Failure yields its error and only Success its value; Idle and Pending give null.
 */
val <E, V> Result2<E, V>.leftOrNull: E? get() = if (this is Result2.Failure) error else null

val <E, V> Result2<E, V>.rightOrNull: V? get() = if (this is Result2.Success) value else null

/**
 * Idle and Failure restart as Pending with the loader, and Pending sends nothing. Success keeps
 * its data and defers to reloadIfFlag, by default only when fetchedAt is more than five minutes
 * old.
 */
fun <A,B> Result2<A, DataState<B>>.updateIfNeeded(updateIf: (DataState<B>) -> Boolean = { it.fetchedAt.isOlderThan(5.minutes) }, loader: Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Failure, Result2.Idle -> Result2.Pending to loader
    is Result2.Pending -> this to noIO()
    is Result2.Success -> reloadIfFlag(loader, updateIf(value))
}

/**
 * Unlike updateIfNeeded, a Success whose reloadIf passes becomes Pending, so the shown value is
 * dropped until the reload answers.
 */
fun <A, B> Result2<A, B>.reloadIfNeeded(reloadIf: (B) -> Boolean = { true }, loader: Loader<Action>): Pair<Result2<A, B>, Loader<Action>> = when(this) {
    is Result2.Idle, is Result2.Failure -> Result2.Pending to loader
    is Result2.Pending -> this to noIO()
    is Result2.Success -> if (reloadIf(value)) Result2.Pending to loader else this to noIO()
}


/**
 * Builds the single-item list for the load-more row. Binding the row while loadMore is
 * Uninitialized dispatches loadMoreMsg at once, so showing the row requests the next page.
 */
fun <A> loadMoreView(state: DataState<A>, loadMoreMsg: Action) = listOf(showAs(R.layout.load_more) {
    findViewById<ProgressBar>(R.id.load_more_progress).setVisible(state.loadMore is Async.Loading)
    findViewById<LinearLayout>(R.id.load_more_error).setVisible(state.loadMore is Async.Fail)

    when (val it = state.loadMore) {
        is Async.Fail -> {
            // On failure the row shows the described error, and the refresh card dispatches
            // loadMoreMsg again as a retry.
            findViewById<TextView>(R.id.load_more_text)
                .text = it.error.describeError(context)

            findViewById<CardView>(R.id.load_more_refresh)
                .setOnClickListener { dispatchEvent(loadMoreMsg) }
        }
        is Async.Uninitialized -> dispatchEvent(loadMoreMsg)
        else -> {}
    }
})


/**
 * Starts a page fetch only from Success, only when no load-more, refresh or update is running, and
 * only while canLoadMore is true.
 */
fun <A, B> Result2<A, DataState<B>>.loadIfNotLoading(loader: (DataState<B>) -> Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Success -> when {
        value.loadMore is Async.Loading -> this to noIO()
        value.refresh is Async.Loading -> this to noIO()
        value.update is Async.Loading -> this to noIO()
        !value.canLoadMore -> this to noIO()
        else -> {
            val newState = copy(
                value = value.copy(
                    loadMore = Async.Loading
                )
            )
            // The loader is built from the state before loadMore was set to Loading.
            newState to loader(value)
        }
    }
    else -> this to noIO()
}


/**
 * Same as updateIfNeeded, except that a Failure stays as it is instead of retrying.
 */
fun <A, B> Result2<A, DataState<B>>.refreshIfAllowed(updateIf: (DataState<B>) -> Boolean = { it.fetchedAt.isOlderThan(5.minutes) }, loader: Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Success -> reloadIfFlag(loader, updateIf(value))
    is Result2.Idle -> Result2.Pending to loader
    is Result2.Failure -> this to noIO()
    is Result2.Pending -> this to noIO()
}


/**
 * Marks refresh as Loading unless a refresh is already running; an update in progress does not
 * block it.
 */
fun <A, B> Result2<A, DataState<B>>.startRefresh(loader: Loader<Action>): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Success -> if (value.refresh !is Async.Loading) copy(
        value = value.copy(
            refresh = Async.Loading
        )
    ) to loader else this to noIO()
    else -> this to noIO()
}


/**
 * Wraps a fresh response as Success with every Async flag Uninitialized and fetchedAt set to now.
 */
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

/**
 * Maps Result to Result2 one to one, without a DataState.
 */
fun <E, V> Result<E, V>.toEither(): Result2<E, V> = when (this) {
    is Result.Value -> Result2.Success(
        value = value
    )
    is Result.Failure -> Result2.Failure(
        error = value
    )
}


// Starts an update only when nothing else is refreshing or updating and the flag allows it.
fun <A, B> Result2<A, DataState<B>>.reloadIfFlag(loader: Loader<Action>, flag: Boolean): Pair<Result2<A, DataState<B>>, Loader<Action>> = when(this) {
    is Result2.Success -> when {
        // loadMore is not checked here, so an update can run beside a page fetch.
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


/**
 * A failed page is stored in loadMore so loadMoreView can offer a retry. A page is merged only
 * while loadMore is Loading; otherwise, and for any non-Success state, the state is returned
 * unchanged.
 */
fun <E : ApiError, V: Any> Result2<ApiError, DataState<V>>.appendResult(
    result: Result<E, V>,
    canLoadMore: (V) -> Boolean,
    offset: (V) -> Long,
    append: (cache: V, fetch: V) -> V
): Result2<ApiError, DataState<V>> = when (result) {
    is Result.Failure -> when (this) {
        is Result2.Success -> copy(
            value = value.copy(
                loadMore = Async.Fail(
                    result.value
                )
            )
        )
        else -> this
    }
    is Result.Value -> when (this) {
        is Result2.Success -> copy(
            value = if (value.loadMore !is Async.Loading)
                value
            else {
                // With no cached data, the fetched page becomes the data. canLoadMore is judged on
                // the new page alone, but offset on the merged data: with 20 cached and 10 fetched
                // items and an offset that counts items, offset becomes 30.
                val appended = value.data?.let { append(it, result.value) } ?: result.value
                value.copy(
                    loadMore = Async.Uninitialized,
                    canLoadMore = canLoadMore(result.value),
                    offset = offset(appended),
                    data = appended
                )
            }
        )
        else -> this
    }
}


/**
 * A failure lands in refresh and keeps the old data. A success replaces the whole state, even from
 * Idle or Pending, with a new fetchedAt.
 */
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


/**
 * Same as withResult, but failures are stored in update, the flag that reloadIfFlag sets.
 */
fun <E : ApiError, V: Any> Result2<ApiError, DataState<V>>.withResultFlag(
    canLoadMore: (V) -> Boolean = { true },
    offset: (V) -> Long = { 0 },
    result: Result<E, V>
): Result2<ApiError, DataState<V>> = when (result) {
    is Result.Failure -> when (this) {
        is Result2.Success -> copy(
            value = value.copy(
                update = Async.Fail(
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
