/*
 * Shows one news item on a detail screen. The item arrives as JSON in the NEWS_DETAIL intent
 * extra, which openNewsDetail writes and bindNewsDetail reads back. initToolbar sets the same
 * title on five text views, pads four of them down and registers onToolbarOffsetChanged. On each
 * app-bar scroll, that listener moves the logo and swaps, cross-fades and scales the titles by how
 * far the bar has collapsed. A null or unparsable item closes the screen.
 */
package app.news.view

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.gson
import app.dates.DateFormatter
import app.http.fromHtmlCompat as fromHtml
import app.http.whenAttached
import app.news.NewsItem
import androidx.core.content.ContextCompat
import app.ui2.activity
import app.ui2.dp
import app.ui2.readExtra
import app.ui2.screenWidth
import app.ui2.setVisible
import com.google.android.material.appbar.AppBarLayout
import sk.zse.drive.R
import ui.news.NewsDetailActivity
import kotlin.math.abs

fun View.bindNewsDetail() {
    whenAttached {
        // Any throwable from reading or parsing is caught and yields null, which is handled the
        // same as a null result and closes the activity below.
        val newsDetail: NewsItem? = try {
            gson.fromJson(readExtra("NEWS_DETAIL"), NewsItem::class.java)
        } catch (e: Throwable) {
            null
        }
        if (newsDetail != null) {
            initToolbar(newsDetail.title)
            findViewById<TextView>(R.id.news_detail_date).text =
                DateFormatter.formatDate(newsDetail.datetime)
            // Unlike the list preview, the body keeps the formatted text converted from HTML.
            findViewById<TextView>(R.id.news_detail_body).text =
                newsDetail.content.fromHtml()
        } else {
            activity().finish()
        }
    }
}

fun View.initToolbar(title: String) {
    val navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_black_24dp)
    findViewById<Toolbar>(R.id.toolbar).navigationIcon = navigationIcon
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackClick() }
    // Four title views get the same top padding: half of the screen width minus dp(29). For
    // example, a width of 1080 with dp(29) equal to 87 gives about 496.
    val top = (screenWidth() - dp(19 + 10)) / 2
    findViewById<TextView>(R.id.toolbar_expanded_title).setPadding(0, top, 0, 0)
    findViewById<TextView>(R.id.detail_one_line_title).setPadding(0, top, 0, 0)
    findViewById<TextView>(R.id.toolbar_expanded_subtitle).setPadding(0, top, 0, 0)
    findViewById<TextView>(R.id.toolbar_expanded_logo).setPadding(0, top, 0, 0)
    // Pivots at the top-left corner make the scaling in onToolbarOffsetChanged grow right and down
    // from the padded start rather than around the center.
    findViewById<TextView>(R.id.detail_one_line_title).pivotX = 0f
    findViewById<TextView>(R.id.toolbar_expanded_title).pivotX = 0f
    findViewById<TextView>(R.id.detail_one_line_title).pivotY = 0f
    findViewById<TextView>(R.id.toolbar_expanded_title).pivotY = 0f
    findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                onToolbarOffsetChanged(appBarLayout, verticalOffset)
            })

    findViewById<TextView>(R.id.detail_one_line_title).text = title
    findViewById<TextView>(R.id.toolbar_expanded_title).text = title
    findViewById<TextView>(R.id.toolbar_expanded_subtitle).text = title
    findViewById<TextView>(R.id.toolbar_expanded_logo).text = title
    findViewById<TextView>(R.id.detail_title).text = title
}

private fun View.onBackClick() {
    activity().finish()
}

// Moves the logo and cross-fades the titles while the app bar collapses.
private fun View.onToolbarOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
    // percent is 0 with the bar fully expanded and 1 when fully collapsed, as verticalOffset goes
    // from 0 down to minus totalScrollRange.
    val percent = abs(verticalOffset).toDouble() / appBarLayout.totalScrollRange

    // The logo slides from x 0 to the full screen width and from y dp(39) up to 0. At percent 0.5
    // it sits at half the width and half of dp(39).
    findViewById<FrameLayout>(R.id.toolbar_logo).x =
            (screenWidth() * percent).toFloat()
    findViewById<FrameLayout>(R.id.toolbar_logo).y =
            (dp(39) * (1 - percent)).toFloat()

    // The comparison is exact equality, so the full title and shadow appear, and the one-line
    // title disappears, only in the fully collapsed position.
    findViewById<TextView>(R.id.detail_title).setVisible(percent == 1.0)
    findViewById<TextView>(R.id.detail_one_line_title).setVisible(percent != 1.0)
    findViewById<View>(R.id.station_toolbar_shadow).setVisible(percent == 1.0)

    // The two alphas always sum to 1. At percent 0.25 the one-line title is 0.25 opaque and the
    // expanded title 0.75.
    findViewById<TextView>(R.id.detail_one_line_title).alpha = percent.toFloat()
    findViewById<TextView>(R.id.toolbar_expanded_title).alpha = (1 - percent).toFloat()

    // Scale runs from 1.22 when expanded down to 1.0 when collapsed, and percent 0.5 gives 1.11.
    val scale = 1 + ((1 - percent) * 0.22).toFloat()

    findViewById<TextView>(R.id.detail_one_line_title).scaleX = scale
    findViewById<TextView>(R.id.detail_one_line_title).scaleY = scale
    findViewById<TextView>(R.id.toolbar_expanded_title).scaleX = scale
    findViewById<TextView>(R.id.toolbar_expanded_title).scaleY = scale
}

fun View.openNewsDetail(news: NewsItem) {
    context.startActivity(Intent(context, NewsDetailActivity::class.java).apply {
        // This key must match the one bindNewsDetail reads, or the detail screen finds no item and
        // closes.
        putExtra("NEWS_DETAIL", gson.toJson(news))
    })
}
