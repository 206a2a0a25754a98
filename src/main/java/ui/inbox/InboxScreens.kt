/*
 * Builds the inbox list screen from the app's inboxState. bindInboxScreen observes that state
 * while attached: Idle dispatches GetInboxStart to begin loading, and Success hands the DataState
 * to renderItems. Failure shows an error state whose retry dispatches the same start action.
 * renderItems turns each InboxItem into a row through createInboxRow, whose click leads to
 * openInboxDetail, and appends a load-more entry while more pages exist.
 */
package ui.inbox

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.drawee.view.SimpleDraweeView
import app.action.InboxAction
import app.appOf
import base.dispatchEvent
import app.http.Async
import app.http.DataState
import app.http.Result2
import app.http.fromHtmlCompat
import app.http.loadMoreView
import app.http.showAs
import app.http.setToolbar
import app.http.whenAttached
import app.http.observeWhileAttached
import common.RecyclerListView
import app.charging.InboxItem
import app.data.prefs.showEmptyState
import app.data.prefs.showErrorState
import sk.zse.drive.R
import ui.forYou.ForYouActivity
import app.ui2.getString
import app.ui2.loadImage
import app.ui2.setVisible

/**
 * Create an inbox item row; clicking it opens the item's detail.
 */
fun createInboxRow(item: InboxItem) = R.layout.home_for_you.showAs {
    findViewById<SimpleDraweeView>(R.id.for_you_image).loadImage(item.cover, null, 180)
    // toString() drops the HTML spans, so the row shows plain text without links or styling.
    findViewById<TextView>(R.id.for_you_title).text = item.title.fromHtmlCompat().toString()
    findViewById<TextView>(R.id.for_you_text).text = item.content.fromHtmlCompat().toString()
    setOnClickListener {
        openInboxDetail(item)
    }
}

/**
 * Render empty state or items from inbox state.
 */
private fun renderItems(
    view: View,
    state: DataState<List<InboxItem>>
) {
    // An empty list shows the empty-state image and text instead of rows, even when canLoadMore is
    // set.
    if (state.data.isEmpty()) {
        view.findViewById<RecyclerListView>(R.id.inbox_recycler).showEmptyState(
            drawable = R.drawable.img_empty_no_messages,
            title = view.getString(R.string.home_for_you_empty)
        )
    } else {
        // Map items to rows and add load-more indicator if needed
        view.findViewById<RecyclerListView>(R.id.inbox_recycler).setItems(
            state.data.map { item ->
                createInboxRow(item)
            } + if (state.canLoadMore) loadMoreView(state, InboxAction.LoadMoreInboxStart) else emptyList()
        )
    }
}

/**
 * Setup and bind inbox screen.
 */
fun View.bindInboxScreen() {
    val view = this
    view.whenAttached {
        val toolbar = view.findViewById<Toolbar>(R.id.inbox_toolbar)
        view.setToolbar(toolbar)
        view.findViewById<Toolbar>(R.id.inbox_toolbar).title = view.getString(R.string.home_for_you)
        view.findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).setOnRefreshListener {
            view.dispatchEvent(InboxAction.RefreshInboxStart)
        }

        observeWhileAttached(
            view.appOf().inboxState()
        ) { update ->
            when (update) {
                is Result2.Idle -> {
                    // An Idle state dispatches the initial fetch, so opening the screen starts
                    // loading without a separate call.
                    view.dispatchEvent(InboxAction.GetInboxStart)
                }
                is Result2.Success -> {
                    renderItems(view, update.value)
                }
                is Result2.Failure -> {
                    view.findViewById<RecyclerListView>(R.id.inbox_recycler).showErrorState(
                        update.error
                    ) { view.dispatchEvent(InboxAction.GetInboxStart) }
                }
                else -> {}
            }

            // Pull-to-refresh is enabled only while loaded data is shown. Its spinner follows the
            // refresh field inside the DataState rather than the outer result.
            view.findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).isEnabled = update is Result2.Success
            view.findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).isRefreshing = update is Result2.Success &&
                update.value.refresh is Async.Loading
            // The full-screen progress covers only the Pending state; refreshes of already loaded
            // data use the swipe spinner instead.
            view.findViewById<View>(R.id.inbox_progress).setVisible(update is Result2.Pending)
        }
    }
}

/**
 * Open ForYouActivity.
 */
fun View.openForYouActivity() {
    context.startActivity(Intent(context, ForYouActivity::class.java))
}
