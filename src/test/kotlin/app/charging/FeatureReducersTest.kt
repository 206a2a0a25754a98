/*
 * Drives the inbox, news, help and incident-report reducers against a FakeHttp, checking both the
 * requests they send and the state they build. Each step has two reductions: the start action
 * gives a pending state and an effect, `runNow` runs that effect, and the one action it answers is
 * reduced again to get the final state. FakeHttp keeps the last request for checking and serves a
 * body the test can swap between steps, so one instance covers a whole load, load-more and refresh
 * sequence. The last test calls `executeJson` directly to see how offline, HTTP-error, non-JSON
 * and incomplete answers become `ApiError` values.
 */
package app.charging

import app.action.AppState
import app.action.HelpAction
import app.action.InboxAction
import app.action.NewsAction
import app.api.ApiError
import app.http.Async
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.hasHttpCode
import app.network.executeJson
import app.news.NewsCategory
import app.news.updateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.FakeHttp
import testing.json
import testing.runNow

@RunWith(RobolectricTestRunner::class)
class FeatureReducersTest {
    /**
     * A not-logged session holding bearer "t", so every request in these tests should carry
     * "Bearer t" in its Authorization header.
     */
    private val guest = AppState("dev-1", firebaseToken = FirebaseToken("fcm-1", false), session = SessionState.NotLogged(BearerToken("t"), emptyList()))

    /**
     * Builds an inbox body with `count` items whose ids run from `from` to `from + count - 1`; for
     * example, `inboxPage(10, 3)` gives m10, m11 and m12. Only item 0 gets the action, actionTitle
     * and actionMessage keys, so one page checks both a parsed action and a missing one.
     */
    private fun inboxPage(from: Int, count: Int) = (from until from + count).joinToString(",", """{"inbox":[""", "]}") {
        """{"id":"m$it","cover":"https://cdn.example.com/$it.jpg","datetime":1700000000000,"title":"Offer $it","content":"<p>Text</p>"${if (it == 0) ""","action":"ACTIVATE_ECO","actionTitle":"Activate","actionMessage":"Done"""" else ""}}"""
    }

    @Test
    fun inboxLoadsRefreshesAndLoadsMore() {
        val http = FakeHttp(body = inboxPage(0, 10))
        // The start action only moves the inbox to its pending state and returns the effect;
        // nothing is requested until the effect runs.
        val (pending, io) = reduceState(http, guest, InboxAction.GetInboxStart)
        // `single()` fails the test unless the effect answers exactly one action, and the cast
        // expects that action to be an InboxAction.
        var state = reduceState(http, pending, io.runNow().single() as InboxAction).first
        assertTrue(http.last.url.toString().endsWith("v4.3/inbox?offset=0&limit=10"))
        assertEquals("Bearer t", http.last.headers["Authorization"])
        val page = (state.inbox as Result2.Success).value
        // After a first page of 10 items the stored offset is 10, and the next load-more asks from
        // offset=10.
        assertEquals(10L, page.offset)
        assertEquals(InboxItem("https://cdn.example.com/0.jpg", ItemId("m0"), 1700000000000, "Offer 0", "<p>Text</p>", "Activate", "ACTIVATE_ECO", "Done"), page.data!!.first())
        assertEquals(null, page.data!![1].action)

        // The second body holds 3 items, fewer than the limit of 10.
        http.body = inboxPage(10, 3)
        val (loading, more) = reduceState(http, state, InboxAction.LoadMoreInboxStart)
        assertEquals(Async.Loading, (loading.inbox as Result2.Success).value.loadMore)
        state = reduceState(http, loading, more.runNow().single() as InboxAction).first
        assertTrue(http.last.url.toString().endsWith("offset=10&limit=10"))
        // Load-more appends to the list: 10 items from the first page plus 3 from the second gives
        // 13.
        assertEquals(13, (state.inbox as Result2.Success).value.data!!.size)

        val (refreshing, refresh) = reduceState(http, state, InboxAction.RefreshInboxStart)
        assertEquals(Async.Loading, (refreshing.inbox as Result2.Success).value.refresh)
        // Refresh asks from offset 0 again and replaces the list. The body is still the 3-item
        // page, so the result is 3 items, not 16.
        state = reduceState(http, refreshing, refresh.runNow().single() as InboxAction).first
        assertTrue(http.last.url.toString().endsWith("offset=0&limit=10"))
        assertEquals(3, (state.inbox as Result2.Success).value.data!!.size)
    }

    @Test
    fun newsAskForTheLocation() {
        val http = FakeHttp(body = """{"news":[{"id":"n1","datetime":1700000000000,"title":"New station","content":"Open now","type":"TECHNICAL"},
            {"id":"n2","datetime":1700000001000,"title":"Tips","content":"...","type":"SOMETHING_NEW"}]}""")
        // News goes through `updateState` from app.news, and the location is added to the query as
        // lat and lon.
        val (pending, io) = updateState(http, guest, NewsAction.GetNews(GeoLocation(48.1, 17.1)))
        val state = updateState(http, pending, io.runNow().single() as NewsAction).first
        assertTrue(http.last.url.toString().endsWith("v4.3/news?offset=0&limit=10&lat=48.1&lon=17.1"))
        val news = (state.news as Result2.Success).value.data!!
        // A type the app does not know, such as "SOMETHING_NEW", is read as `NewsCategory.OTHER`
        // rather than failing the parse.
        assertEquals(listOf(NewsCategory.TECHNICAL, NewsCategory.OTHER), news.map { it.type })
    }

    @Test
    fun helpAndIncidentGoToTheirOwnFields() {
        val http = FakeHttp(body = """{"faq":[{"question":"How do I pay?","answer":"By card."}],"phone":"+421850111222"}""")
        val (pending, io) = reduceState(http, guest, HelpAction.GetHelpStart)
        val state = reduceState(http, pending, io.runNow().single() as HelpAction).first
        // The body has only faq and phone, so the third Help argument is expected to be an empty
        // string.
        assertEquals(Help(listOf(Faq("How do I pay?", "By card.")), "+421850111222", ""), (state.help as Result2.Success).value.data)
        // Loading help must leave unrelated state, here the temporary filter, unchanged.
        assertEquals(guest.tempFilter, state.tempFilter)

        // The incident endpoint is answered with an empty JSON object.
        http.body = "{}"
        val report = HelpAction.ReportIncident(StationId("s9"), email = "jana@example.com", message = "Broken", description = "Cable cut", photos = listOf(4, 5))
        val (sending, send) = reduceState(http, state, report)
        assertEquals(Result2.Pending, sending.reportIncident)
        val finish = send.runNow().single() as HelpAction
        assertTrue(http.last.url.toString().endsWith("v4.3/stations/s9/incident"))
        // The photo ids are the ints 4 and 5, but the body sends them as JSON strings.
        assertEquals("[\"4\",\"5\"]", http.last.json()["photos"].toString())
        // The finished report gives a success state plus an effect whose only answer resets the
        // report state.
        val (done, reset) = reduceState(http, sending, finish)
        assertTrue(done.reportIncident is Result2.Success)
        assertEquals(guest.photosUpload, done.photosUpload)
        assertEquals(listOf(HelpAction.ReportIncidentReset), reset.runNow())
    }

    @Test
    fun errorsMapToApiErrors() {
        val request = Request.GetRequest(app.api.apiUrl("v4.3/help"))
        // An executor that fails before any HTTP response exists, so the error is wrapped as
        // `ApiError.Network`.
        val offline: (Request) -> Result<NetworkError, okhttp3.Response> = { Result.Failure(NetworkError.ConnectionProblem("no route")) }
        assertEquals(Result.Failure(ApiError.Network(NetworkError.ConnectionProblem("no route"))), executeJson(request, offline, ::parseHelp))
        // A 500 answer becomes a failure that still carries its HTTP code.
        val server = executeJson(request, FakeHttp(500, "oops"), ::parseHelp) as Result.Failure
        assertTrue(server.value.hasHttpCode(500))
        // A body that is not JSON becomes `ApiError.Parsing`.
        val garbled = executeJson(request, FakeHttp(body = "<html>"), ::parseHelp) as Result.Failure
        assertTrue(garbled.value is ApiError.Parsing)
        // Valid JSON with missing required fields is also a parsing error, and its message names
        // the missing "phone" key.
        val incomplete = executeJson(request, FakeHttp(body = "{}"), ::parseHelp) as Result.Failure
        assertTrue((incomplete.value as ApiError.Parsing).message.contains("phone"))
    }
}
