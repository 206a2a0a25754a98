/*
 * Robolectric tests for the history tab of the main screen and for the month list. Each test
 * writes finished chargings straight into the backend's chargingHistory table with `charged`, logs
 * in, and opens the main screen on history with mainOnHistory. The checks read totals, charts and
 * rows from the tab's ViewPager pages, which `page` takes by child index. One test stops and
 * restarts the backend on the same port to show a load error and its retry.
 */
package app.history

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.data.prefs.TabPosition
import app.data.prefs.startMainActivity
import app.http.Result2
import backend.Backend
import backend.json
import com.github.mikephil.charting.charts.PieChart
import common.RecyclerListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.clickText
import testing.latest
import testing.logIn
import testing.nextStarted
import testing.start
import testing.texts
import testing.user
import testing.waitUntil
import ui.MainActivity
import ui.charging.ChargingSummaryActivity
import java.util.Calendar

/** The history tab of the main screen and the month list, against the stand-in's charging history. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val rule = BackendRule()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun historyTabShowsTheMonthAndASessionOpensItsSummary() {
        // With prepaid set, the public page also shows the remaining credit.
        rule.user().addProperty("prepaid", true)
        // Three sessions: 10 kWh at 3.50 € on day 1 (high tariff); 20 kWh at 7 € and 5 kWh at 2.50
        // € on day 2 (public, the second at st2). Public sums to 9.5 €.
        charged(day(1), 10_000, 350.0, "HIGH_TARIFF")
        charged(day(2), 20_000, 700.0, "PUBLIC")
        charged(day(2) + 60_000, 5_000, 250.0, "PUBLIC", "st2")
        logIn()
        val main = mainOnHistory()
        val (summary, public) = page(main, 0) to page(main, 1)
        waitUntil { "9.5 €" in public.texts() }

        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so it indexes the months array directly.
        val month = main.resources.getStringArray(R.array.history_months)[now.get(Calendar.MONTH)]
        assertEquals("$month ${now.get(Calendar.YEAR)}", main.findViewById<TextView>(R.id.historyMonthTitle).text)
        // 350 + 700 + 250 cents is 13 €, and 10 000 + 20 000 + 5 000 Wh is 35 kWh.
        assertEquals(listOf("13 €", "35 kWh"), listOf(R.id.historyTotalPrice, R.id.historyTotalKwh).map { summary.findViewById<TextView>(it).text })
        assertEquals(4, summary.findViewById<RecyclerListView>(R.id.historyRecycler).adapter!!.itemCount)
        // The kWh columns come with their legend, each label on one line.
        val legend = summary.findViewById<ViewGroup>(R.id.history_linear_legend)
        assertTrue(summary.findViewById<View>(R.id.bar_chart).isShown && legend.isShown)
        assertEquals(listOf(1, 1, 1), (0 until legend.childCount).map { legend.getChildAt(it).findViewById<TextView>(R.id.historyLinearText).lineCount })
        // The third page holds only the high-tariff session, 3.5 €.
        assertEquals("3.5 €", page(main, 2).findViewById<TextView>(R.id.historyTotalPrice).text)
        // 50 € of prepaid credit, less the 9.50 € of public charging.
        assertEquals("40.5 €", public.findViewById<TextView>(R.id.prepaidAmount).text)

        // Tapping the euro card swaps the bar chart and its legend for the pie chart.
        summary.findViewById<View>(R.id.history_eur_card).performClick()
        waitUntil { summary.findViewById<View>(R.id.pie_chart).isShown }
        assertTrue(!summary.findViewById<View>(R.id.bar_chart).isShown && !legend.isShown)
        // The month has sessions: no empty state over them.
        assertTrue(!summary.findViewById<View>(R.id.history_recycler_empty).isShown)
        // The month's costs by kind, in cents: high tariff, low tariff, public.
        val pie = summary.findViewById<PieChart>(R.id.pieChartView)
        assertEquals(listOf(350f, 0f, 950f), pie.data!!.dataSet.entries.map { it.value })
        // Selecting the third slice makes overallLabel5 bold and leaves overallLabel1 normal.
        pie.selectSlice(2)
        assertEquals(Typeface.BOLD, summary.findViewById<TextView>(R.id.overallLabel5).typeface.style)
        assertEquals(Typeface.NORMAL, summary.findViewById<TextView>(R.id.overallLabel1).typeface.style)

        // A session row, found by its station's name, opens ChargingSummaryActivity.
        summary.findViewById<View>(R.id.historyRecycler).clickText("Old Town car park")
        assertEquals(ChargingSummaryActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun unloggedHistoryAsksToLogIn() {
        // With no login, the tab shows the not-logged view and the message, and hides the pager.
        val main = mainOnHistory()
        waitUntil { main.findViewById<View>(R.id.history_not_logged).isShown }
        assertTrue(main.texts().contains(main.getString(R.string.unlogged_message_history)))
        assertTrue(!main.findViewById<View>(R.id.history_viewpager).isShown)
    }

    @Test
    fun pickedMonthLoadsWithErrorRetryAndRefresh() {
        rule.user()
        logIn()
        // The invoice, unpaid-invoice and profile states are captured before the screen opens, so
        // the wait below sees their loads.
        val loads = listOf(app.invoicesState.latest(), app.unpaidInvoicesState.latest(), app.profileState().latest())
        val main = mainOnHistory()
        val summary = page(main, 0)
        // The invoices page sets the shared picker again whenever its list changes: its loads land first.
        waitUntil { main.getString(R.string.history_charge_empty_title) in summary.texts() && loads.all { it() is Result2.Success } }

        // The backend is stopped before the picker is used, so loading the chosen month fails and
        // shows the error view.
        val lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1
        val tables = rule.backend.tables
        val port = rule.backend.baseUrl.substringAfterLast(':').trim('/').toInt()
        rule.backend.stop()
        main.findViewById<View>(R.id.picker).performClick()
        main.findViewById<NumberPicker>(R.id.picker_year).value = lastYear
        // The month picker's value is zero-based here: 1 gives the title "February".
        main.findViewById<NumberPicker>(R.id.picker_month).value = 1
        main.findViewById<View>(R.id.picker_year_month_ok).performClick()
        waitUntil { summary.findViewById<View>(R.id.history_recycler_error).isShown }
        assertEquals("February $lastYear", main.findViewById<TextView>(R.id.historyMonthTitle).text)

        // Restarts on the same port with the old tables, then adds an 8 kWh, 2.80 € session on 10
        // February of last year before the retry.
        rule.backend = Backend(port).apply { this.tables.putAll(tables) }.start()
        charged(Calendar.getInstance().apply { set(lastYear, Calendar.FEBRUARY, 10, 12, 0) }.timeInMillis, 8_000, 280.0, "PUBLIC")
        summary.findViewById<View>(R.id.history_recycler_error).clickText(main.getString(R.string.try_again))
        waitUntil { "2.8 €" in summary.texts() }

        // A second session of 0.70 € on 11 February, which the refresh below must add up to 3.5 €.
        charged(Calendar.getInstance().apply { set(lastYear, Calendar.FEBRUARY, 11, 12, 0) }.timeInMillis, 2_000, 70.0, "PUBLIC")
        // Calls SwipeRefreshLayout's private listener field through reflection, as a pull gesture
        // would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(summary.findViewById(R.id.history_swipe), "mListener").onRefresh()
        waitUntil { "3.5 €" in summary.texts() }

        // A month without sessions shows its empty state alone.
        main.findViewById<View>(R.id.picker).performClick()
        main.findViewById<NumberPicker>(R.id.picker_year).value = lastYear
        // Month value 0 is January of last year, which has no sessions, so the empty title shows
        // and the list is hidden.
        main.findViewById<NumberPicker>(R.id.picker_month).value = 0
        main.findViewById<View>(R.id.picker_year_month_ok).performClick()
        waitUntil { main.getString(R.string.history_charge_empty_title) in summary.texts() }
        assertTrue(!summary.findViewById<View>(R.id.historyRecycler).isShown)
    }

    @Test
    fun monthListGroupsTheSessionsByDayWithDayTotals() {
        rule.user()
        // The same three sessions as in the tab test. The month list that "Show all" opens must
        // list only the public ones.
        charged(day(1), 10_000, 350.0, "HIGH_TARIFF")
        charged(day(2), 20_000, 700.0, "PUBLIC")
        charged(day(2) + 60_000, 5_000, 250.0, "PUBLIC", "st2")
        logIn()
        val public = page(mainOnHistory(), 1)
        waitUntil { "Show all" in public.texts() }
        public.clickText("Show all")
        // The "Show all" tap only starts an intent; the test launches HistoryOverview from it.
        val list = start<ui.history.HistoryOverview>(nextStarted())
        waitUntil { "9.5 €" in list.texts() }
        val texts = list.texts()
        // Only the public sessions, all of one day: its header, then its two sessions.
        assertEquals(listOf(formatDate(day(2) + 60_000), "9.5 €"), texts.subList(texts.indexOf("9.5 €") - 1, texts.indexOf("9.5 €") + 1))
        assertEquals(3, list.findViewById<RecyclerListView>(R.id.history_recycler).adapter!!.itemCount)
    }

    /**
     * startMainActivity only starts an intent, which is taken with nextStarted and launched
     * through start.
     */
    private fun mainOnHistory(): MainActivity {
        app.startMainActivity(3, null, TabPosition(0))
        return start<MainActivity>(nextStarted())
    }

    /**
     * Takes pages by child index, which relies on the pager having created its children in
     * position order.
     */
    private fun page(main: MainActivity, position: Int): View = main.findViewById<ViewPager>(R.id.history_viewpager).getChildAt(position)

    /**
     * A time in the current month, on the given day at hour 10; minutes and seconds stay as they
     * are now.
     */
    private fun day(day: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, 10) }.timeInMillis

    /** A charging of the test user that ended at the given time, kept as the stand-in keeps a stopped one. */
    private fun charged(end: Long, wattHours: Long, cents: Double, tariff: String, stationId: String = "st1") {
        val station = rule.backend.table("stations")[stationId]!!
        rule.backend.table("chargingHistory")["h$end"] = json(
            "owner" to "driver@example.com", "wattHours" to wattHours, "isPrivate" to (tariff != "PUBLIC"), "tariffType" to tariff,
            "startTime" to end - 3_600_000, "endTime" to end, "price" to cents, "chargingPrice" to cents, "parkingPrice" to 0.0, "program" to "ECO"
        ).apply {
            // Copies the station's name, contractor, address and location from the stations table,
            // with an empty connector list.
            add("station", json("id" to stationId, "name" to station["name"].asString, "contractor" to station["contractor"].asString, "connectors" to emptyList<Any>())
                .apply { add("address", station["address"]); add("location", station["location"]) })
        }
    }
}
