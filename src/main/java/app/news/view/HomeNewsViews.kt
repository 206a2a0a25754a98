/*
 * Binds the home news screen to the shared state. It waits for a current location, pairs every
 * news state with it, and renders loading, error, empty or list views from each pair. The list has
 * one row per news item, plus an optional trailing load-more row. Every fetch, refresh or
 * load-more request goes out as a NewsAction through dispatchEvent, so the data lives in the state
 * stream and not in this code. Tapping a row opens the detail screen with the item serialized as
 * JSON.
 */
package app.news.view

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.NewsAction
import app.base.dispatchEvent
import app.base.state
import app.charging.GeoLocation
import app.data.prefs.CurrentLocation
import app.data.prefs.showEmptyState
import app.data.prefs.showErrorState
import app.http.Async
import app.http.DataState
import app.http.ListItem
import app.http.Result2
import app.http.describeError
import app.http.fromHtmlCompat as fromHtml
import app.http.setToolbar
import app.http.showAs
import app.http.whenAttached
import app.news.NewsCategory
import app.news.NewsItem
import app.ui2.setVisible
import app.ui2.string
import common.RecyclerListView
import sk.zse.drive.R
import ui.news.NewsActivity

fun View.news() {
    whenAttached {
        setToolbar(findViewById<Toolbar>(R.id.inbox_toolbar))
        findViewById<Toolbar>(R.id.inbox_toolbar).title = string(R.string.home_news)
        // Until a location pair arrives, pull-to-refresh asks for news with no location. The
        // listener is replaced inside bind once a location is known.
        findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).setOnRefreshListener {
            dispatchEvent(NewsAction.RefreshNews(null))
        }
        // takeUntil forwards locations and stops after the first one with a non-null location, so
        // later location changes are not followed. switchMap pairs each forwarded location with
        // the news stream and drops the pairing for the previous one.
        val location = state.currentLocation
                .takeUntil { it.location != null }
                .switchMap { newsForLocation(it) }
        bind(location) {
            findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).setOnRefreshListener {
                dispatchEvent(NewsAction.RefreshNews(it.second.location))
            }
            // Idle means nothing has been requested yet, so binding it triggers the first fetch.
            // Pending and any other state leave the list untouched, and only the enabled flag,
            // spinner and progress view below react.
            when (val result = it.first) {
                is Result2.Idle -> dispatchEvent(NewsAction.GetNews(it.second.location))
                is Result2.Success -> renderNews(result.value, it.second.location)
                is Result2.Failure -> findViewById<RecyclerListView>(R.id.inbox_recycler)
                        .showErrorState(result.error) {
                            dispatchEvent(NewsAction.GetNews(it.second.location))
                        }
                else -> {}
            }
            // Pull-to-refresh is usable only once data has loaded. Its spinner follows the refresh
            // sub-state, which is separate from the full-screen progress shown for Pending.
            findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).isEnabled = it.first is Result2.Success
            findViewById<SwipeRefreshLayout>(R.id.inbox_refresh).isRefreshing = when (val first = it.first) {
                is Result2.Success -> first.value.refresh is Async.Loading
                else -> false
            }
            findViewById<View>(R.id.inbox_progress).setVisible(it.first is Result2.Pending)
        }
    }
}

private fun View.newsForLocation(selected: CurrentLocation) =
        state.news.map { news -> news to selected }

private fun View.renderNews(state: DataState<List<NewsItem>>, location: GeoLocation?) {
    // An empty list shows the placeholder even if more pages could be loaded, so no load-more row
    // is added in that case.
    if (state.data.isEmpty()) {
        findViewById<RecyclerListView>(R.id.inbox_recycler)
                .showEmptyState(
                        R.drawable.img_empty_no_messages, string(R.string.home_news_empty))
    } else {
        findViewById<RecyclerListView>(R.id.inbox_recycler).setItems(
                state.data.map(::createNewsItem) +
                        if (state.canLoadMore) {
                            createLoadMoreItem(state, location)
                        } else listOf<ListItem>())
    }
}

private fun createNewsItem(news: NewsItem): ListItem {
    return R.layout.home_news.showAs {
        // TECHNICAL items get the warning icon, and every other category gets the info icon.
        findViewById<ImageView>(R.id.home_news_image)
                .setImageResource(if (news.type == NewsCategory.TECHNICAL) R.drawable.ic_news_warning
                else R.drawable.ic_news_info)
        // HTML is reduced to plain text with toString, so any formatting is dropped in the list
        // preview.
        findViewById<TextView>(R.id.home_news_title).text = news.title.fromHtml().toString()
        findViewById<TextView>(R.id.home_news_description).text = news.content.fromHtml().toString()

        setOnClickListener {
            openNewsDetail(news)
        }
    }
}

private fun createLoadMoreItem(state: DataState<List<NewsItem>>,
                               location: GeoLocation?): List<ListItem> {
    return listOf(R.layout.load_more.showAs {
        // Loading shows only the spinner, Fail shows only the error row, and every other state
        // shows neither.
        findViewById<ProgressBar>(R.id.load_more_progress).setVisible(state.loadMore is Async.Loading)
        findViewById<LinearLayout>(R.id.load_more_error).setVisible(state.loadMore is Async.Fail)
        when (state.loadMore) {
            is Async.Uninitialized -> {
                dispatchEvent(NewsAction.LoadMoreNews(location))
            }
            is Async.Fail -> {
                // The error text comes from describeError, and the retry card sends the same
                // location as the automatic request.
                findViewById<TextView>(R.id.load_more_text)
                        .setText(state.loadMore.error.describeError(context))
                findViewById<CardView>(R.id.load_more_refresh)
                        .setOnClickListener {
                            dispatchEvent(NewsAction.LoadMoreNews(location))
                        }
            }
            else -> {}
        }
    })
}

fun View.openNewsList() {
    context.startActivity(Intent(context, NewsActivity::class.java))
}
