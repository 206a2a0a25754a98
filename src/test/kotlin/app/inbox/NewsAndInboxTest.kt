/*
 * Covers the news and inbox lists, which load a page of ten rows with a load-more row after them.
 * A second page is fetched when the list is scrolled to that row. After a refresh, newly added
 * items appear at the top. Opening an item starts its detail screen, whose results are checked.
 * Refresh calls the SwipeRefreshLayout's listener, read by reflection from its "mListener" field,
 * which is the call a pull makes. Login runs before each test, so every list loads as a signed-in
 * user.
 */
package app.inbox

import android.app.Activity
import android.graphics.Rect
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.json
import common.RecyclerListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import sk.zse.drive.R
import testing.BackendRule
import testing.clickText
import testing.dialogTexts
import testing.logIn
import testing.nextStarted
import testing.shownDialog
import testing.start
import testing.texts
import testing.user
import testing.waitUntil
import ui.forYou.ForYouActivity
import ui.forYou.InboxDetailActivity
import ui.news.NewsActivity
import ui.news.NewsDetailActivity

/** The news and the inbox: lists a page at a time, refresh, and their details. */
@RunWith(RobolectricTestRunner::class)
class NewsAndInboxTest {
    @get:Rule val rule = BackendRule()

    @Before
    fun loggedIn() {
        rule.user()
        logIn()
    }

    @Test
    fun newsPagesRefreshesAndOpensAnItem() {
        // The seed's 11 news and one more: a page of 10 with a load-more row, then the last 2.
        rule.backend.table("news")["old"] = json("id" to "old", "datetime" to 1L, "title" to "Oldest news", "content" to "From long ago.", "type" to "OTHER")
        val screen = start<NewsActivity>()
        val list = screen.findViewById<RecyclerListView>(R.id.inbox_recycler)
        // Ten news and the load-more row give 11 adapter items.
        waitUntil { list.adapter?.itemCount == 11 }
        // Scrolling to the load-more row fetches the next page.
        list.scrollToPosition(10)
        // Twelve rows means all 12 news are shown and no load-more row is left.
        waitUntil { list.adapter!!.itemCount == 12 }
        list.scrollToPosition(11)
        waitUntil { "Oldest news" in screen.texts() }

        // Dated now, so after the refresh it sorts first.
        rule.backend.table("news")["fresh"] = json("id" to "fresh", "datetime" to System.currentTimeMillis(), "title" to "Fresh news", "content" to "Just in.", "type" to "OTHER")
        refresh(screen)
        list.scrollToPosition(0)
        waitUntil { "Fresh news" in screen.texts() }

        screen.clickText("Fresh news")
        val detail = start<NewsDetailActivity>(nextStarted())
        assertEquals("Just in.", detail.findViewById<TextView>(R.id.news_detail_body).text.toString())
        // The title reads whole (neither cut off nor under the text), above the date.
        val title = detail.findViewById<TextView>(R.id.toolbar_expanded_title)
        // Takes the on-screen rectangles of the title and of the date line.
        val (shown, date) = listOf(title, detail.findViewById(R.id.news_detail_date)).map { view -> Rect().also { view.getGlobalVisibleRect(it) } }
        assertEquals("Fresh news", title.text.toString())
        // The visible title area must be at least the title's scaled size, and end no lower than
        // the date's top.
        assertTrue(shown.width() >= (title.width * title.scaleX).toInt() && shown.height() >= (title.height * title.scaleY).toInt() && shown.bottom <= date.top)
    }

    @Test
    fun inboxPagesRefreshesAndRunsAnItemsAction() {
        (1..8).forEach { rule.backend.table("inbox")["x$it"] = json("id" to "x$it", "cover" to "", "datetime" to it.toLong(), "title" to "Message $it", "content" to "Text $it") }
        val screen = start<ForYouActivity>()
        val list = screen.findViewById<RecyclerListView>(R.id.inbox_recycler)
        // A page of ten plus the load-more row gives 11 items.
        waitUntil { list.adapter?.itemCount == 11 }
        list.scrollToPosition(10)
        // After the next page the count is still 11, and the oldest message must be among the
        // shown texts.
        waitUntil { list.adapter!!.itemCount == 11 && "Message 1" in screen.texts() }

        // An item with an action gets a button titled actionTitle, whose confirmation text is
        // actionMessage.
        rule.backend.table("inbox")["offer"] = json(
            "id" to "offer", "cover" to "", "datetime" to System.currentTimeMillis(), "title" to "Free parking", "content" to "Park for free this month.",
            "actionTitle" to "Activate", "action" to "PARKING", "actionMessage" to "Activate free parking?"
        )
        refresh(screen)
        list.scrollToPosition(0)
        waitUntil { "Free parking" in screen.texts() }

        screen.clickText("Free parking")
        val detail = start<InboxDetailActivity>(nextStarted())
        detail.clickText("Activate")
        // Of the dialog texts, only the question must be the actionMessage.
        assertEquals(listOf("Activate free parking?"), dialogTexts().filter { it.endsWith("?") })
        shownDialog()!!.window!!.decorView.clickText("Activate")
        waitUntil { detail.getString(R.string.for_you_activation) in dialogTexts() }
        // Confirming stores exactly one action record on the backend, with the item's action.
        assertEquals("PARKING", rule.backend.table("actions").values.single()["action"].asString)
        shownDialog()!!.dismiss()
        // Dismissing the activation dialog closes the detail screen.
        waitUntil { detail.isFinishing }
    }

    /**
     * Runs the listener the SwipeRefreshLayout holds, which the app's refresh is registered as.
     */
    private fun refresh(screen: Activity) =
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(screen.findViewById(R.id.inbox_refresh), "mListener").onRefresh()
}
