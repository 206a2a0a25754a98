/*
 * Builds the monthly charging-history screen: a per-day bar chart, a cost pie chart with breakdown
 * tables, a prepaid-credit gauge, monthly totals and a short list of recent sessions, each
 * filtered to private, public or overall charging. historySummary is the entry point. Once the
 * view is attached it follows the session, the shared selected month and a local kWh/EUR toggle,
 * and it dispatches load and refresh events. On each loaded history it calls bindHistoryChart and
 * bindCosts and fills the recent list with a historyMoreItem header and historyItemView rows.
 * Amounts arrive in cents and watt-hours and are divided by 100 and 1000 for display.
 */
package app.data.store

import android.graphics.Typeface
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.ChargingEvent
import app.base.dispatch
import app.base.state
import app.charging.Costs
import app.charging.HistoryItem
import app.charging.HistoryKey
import app.charging.SessionState as Session
import app.charging.TariffType
import app.charging.currentMonth
import app.charging.currentYear
import app.charging.legend
import app.charging.tariffBottomColor
import app.charging.tariffTopColor
import app.charging3.durationParts
import app.charging3.startChargingSummary as showChargingDetail
import app.data.store.ConsumptionType.OVERALL
import app.data.store.ConsumptionType.PRIVATE
import app.data.store.ConsumptionType.PUBLIC
import app.dates.toDate
import app.dates.toFullDate
import app.data.prefs.showCreditState
import app.data.prefs.showErrorState
import app.history.SortOrder
import app.history.openHistory
import app.history.precision
import app.history.monthSubject as selectedMonthObs
import app.http.Result2
import app.http.Async
import app.http.bind
import app.http.combineLatestPair
import app.http.showAs
import app.http.subscribeOnce
import app.http.whenAttached
import app.ui2.colorOf
import app.ui2.dp
import app.ui2.rootOf
import app.ui2.stringOf
import app.ui2.tint
import app.ui2.visible
import app.ui2.setVisibleIf
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import common.HorizontalListView
import common.RecyclerListView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil
import sk.zse.drive.R
import ui.BottomNavigationView

/**
 * Rebuilds the per-day bar chart and its legend for one month. Sessions are filtered by type,
 * grouped by day and reduced to per-day series. The tallest day sets a rounded scale, and both the
 * axis labels and every column use that scale. historySummary calls this again on each emission,
 * so month, kWh/EUR choice and data changes all redraw it.
 */
fun View.bindHistoryChart(historyItems: List<HistoryItem>, month: HistoryKey, selectedType: SortOrder, type: ConsumptionType) {
    // Clearing first keeps repeated binds from stacking duplicate legend rows.
    findViewById<LinearLayout>(R.id.history_linear_legend).removeAllViews()
    // Legend rows follow the high, low, public order that createChartColumn draws as red, orange
    // and blue columns.
    when (type) {
        PRIVATE -> {
            findViewById<LinearLayout>(R.id.history_linear_legend).addView(createLegendItem(R.color.chartHighTopColor, R.string.history_high_tariff_legend))
            findViewById<LinearLayout>(R.id.history_linear_legend).addView(createLegendItem(R.color.chartLowLineColor, R.string.history_low_tariff_legend))
        }
        PUBLIC -> {
            findViewById<LinearLayout>(R.id.history_linear_legend).addView(createLegendItem(R.color.chartPublicTopColor, R.string.history_public_tariff_legend))
        }
        OVERALL -> {
            findViewById<LinearLayout>(R.id.history_linear_legend).addView(createLegendItem(R.color.chartHighTopColor, R.string.history_high_tariff_legend_public))
            findViewById<LinearLayout>(R.id.history_linear_legend).addView(createLegendItem(R.color.chartLowLineColor, R.string.history_low_tariff_legend_public))
            findViewById<LinearLayout>(R.id.history_linear_legend).addView(createLegendItem(R.color.chartPublicTopColor, R.string.history_public_tariff_legend_public))
        }
    }
    // PRIVATE keeps only private sessions, PUBLIC only the rest, and OVERALL keeps all of them;
    // historySummary applies the same split to the recent list.
    val filteredItems = historyItems.filter {
        when (type) {
            PRIVATE -> it.isPrivate
            PUBLIC -> !it.isPrivate
            OVERALL -> true
        }
    }
    // Items grouped by the day of month on which they ended
    val groupedItems = filteredItems.groupBy { it.endTime.toDate().date }
    // Gives one entry per calendar day, so days without sessions still get an empty column; a
    // 30-day month yields 30 columns.
    val days = 1..daysInMonth(month)

    // totals only sets the scale; the drawn columns come from the three series below. Watt-hours
    // become kWh (12,500 Wh gives 12.5) and cents become euros (350 gives 3.5). sumBy works in
    // Int, so each value is truncated to whole Wh or cents before summing.
    val totals = days.map { day ->
        if (day in groupedItems.keys) {
            when (selectedType) {
                SortOrder.CAPACITY -> groupedItems[day]!!.sumBy { it.wattHours.toInt() } / 1000.0
                SortOrder.PRICE -> groupedItems[day]!!.sumBy { it.price.toInt() } / 100.0
            }
        } else 0.0
    }
    // In CAPACITY mode each series keeps only its own tariff's sessions. Under PUBLIC the high and
    // low series are always 0, and under PRIVATE the public series is. In PRICE mode each of the
    // three series takes the day's full price sum with no tariff split.
    val highTariff = days.map { day ->
        if (day in groupedItems.keys) {
            when (selectedType) {
                SortOrder.CAPACITY -> groupedItems[day]!!.filter {
                    when (type) {
                        PRIVATE -> it.tariffType == TariffType.HIGH_TARIFF
                        PUBLIC -> false
                        OVERALL -> it.tariffType == TariffType.HIGH_TARIFF
                    }
                }.sumBy { it.wattHours.toInt() } / 1000.0
                SortOrder.PRICE -> groupedItems[day]!!.sumBy { it.price.toInt() } / 100.0
            }
        } else 0.0
    }
    val lowTariff = days.map { day ->
        if (day in groupedItems.keys) {
            when (selectedType) {
                SortOrder.CAPACITY -> groupedItems[day]!!.filter {
                    when (type) {
                        PRIVATE -> it.tariffType == TariffType.LOW_TARIFF
                        PUBLIC -> false
                        OVERALL -> it.tariffType == TariffType.LOW_TARIFF
                    }
                }.sumBy { it.wattHours.toInt() } / 1000.0
                SortOrder.PRICE -> groupedItems[day]!!.sumBy { it.price.toInt() } / 100.0
            }
        } else 0.0
    }
    val publicTariff = days.map { day ->
        if (day in groupedItems.keys) {
            when (selectedType) {
                SortOrder.CAPACITY -> groupedItems[day]!!.filter {
                    when (type) {
                        PRIVATE -> false
                        PUBLIC -> it.tariffType == TariffType.PUBLIC
                        OVERALL -> it.tariffType == TariffType.PUBLIC
                    }
                }.sumBy { it.wattHours.toInt() } / 1000.0
                SortOrder.PRICE -> groupedItems[day]!!.sumBy { it.price.toInt() } / 100.0
            }
        } else 0.0
    }

    // The elvis only matters for an empty list; daysInMonth gives at least 28 entries.
    val maxTotal = totals.max() ?: 0.0
    // Multiplication binds tighter than an infix call, so half the peak is rounded up, and twice
    // that becomes the axis top. Example: a 7.3 kWh peak gives 3.65, which rounds to 4, so the
    // labels read 8 and 4 and a 4 kWh bar fills half the chart.
    val scaleStep = maxTotal / 2.0 roundedMax maxTotal
    findViewById<TextView>(R.id.chartMaxTop).text = precision.format(scaleStep * 2)
    findViewById<TextView>(R.id.chartMaxBottom).text = precision.format(scaleStep)

    val chart = findViewById<HorizontalListView>(R.id.historyChart)
    // The series are read by index, so day n becomes column n-1, and every column uses the doubled
    // step as its maximum to match the top label.
    chart.setItems(totals.mapIndexed { index, _ -> createChartColumn(highTariff[index], lowTariff[index], publicTariff[index], (scaleStep * 2), index) })
}

/**
 * Inflates one detached legend row, tints its dot with the given colour resource and sets its text
 * from the given string resource; the caller attaches it.
 */
private fun View.createLegendItem(color: Int, text: Int): View {
    val legendItem = View.inflate(context, R.layout.history_linear_legend, null)

    legendItem.findViewById<ImageView>(R.id.history_linear_dot).tint(color)
    legendItem.findViewById<TextView>(R.id.historyLinearText).text = legendItem.stringOf(text)

    return legendItem
}

/**
 * Builds one day's column: three 8 dp wide bars whose heights columnHeight scales against
 * maxValue, with any zero-valued bar hidden. The label shows position + 1 because positions are
 * zero-based, so index 0 reads "1.".
 */
fun createChartColumn(redValue: Double, orangeValue: Double, blueValue: Double, maxValue: Double, position: Int) = R.layout.chart_item.showAs {
    findViewById<FrameLayout>(R.id.columnRed).visible(redValue != 0.0)
    findViewById<FrameLayout>(R.id.columnBlue).visible(blueValue != 0.0)
    findViewById<FrameLayout>(R.id.columnOrange).visible(orangeValue != 0.0)

    // Height example: a value of 4 with maxValue 8 is 50 percent of 150, giving 75, which dp()
    // then converts.
    findViewById<FrameLayout>(R.id.columnRed).layoutParams = LinearLayout.LayoutParams(
            dp(8),
            columnHeight(0.0, maxValue, redValue)
    )

    findViewById<FrameLayout>(R.id.columnOrange).layoutParams = LinearLayout.LayoutParams(
            dp(8),
            columnHeight(0.0, maxValue, orangeValue)
    )

    findViewById<FrameLayout>(R.id.columnBlue).layoutParams = LinearLayout.LayoutParams(
            dp(8),
            columnHeight(0.0, maxValue, blueValue)
    )

    findViewById<TextView>(R.id.columnLabel).text = "${position + 1}."
}

// Column height in dp, scaled to a 150 dp tall chart
fun View.columnHeight(minValue: Double, maxValue: Double, currentValue: Double) =
        dp((150 / 100f * ((currentValue - minValue) / ((maxValue - minValue) / 100f))).toInt())

/**
 * Month is counted from 1 here, as daysInMonth and the month titles expect.
 */
fun currentMonthKey() = HistoryKey(currentMonth, currentYear)

/**
 * Header row of the recent list. Tapping it opens the full history for the month that contains
 * timestamp, keeping the same consumption type.
 */
fun historyMoreItem(timestamp: Long, type: ConsumptionType) = R.layout.history_header_more.showAs {
    findViewById<LinearLayout>(R.id.history_more).setOnClickListener {
        // The +1 and +1900 turn the zero-based month and year offset read from toDate's result
        // into the 1-based month and full year that HistoryKey carries elsewhere in this code.
        openHistory(HistoryKey(timestamp.toDate().month + 1, timestamp.toDate().year + 1900), type)
    }
}

/**
 * One recent-session row showing a tariff badge coloured by tariff type, a station pin, the
 * station name, start time, price and duration; tapping the row opens the charging detail for this
 * item.
 */
fun historyItemView(historyItem: HistoryItem) = R.layout.history_item.showAs {
    findViewById<TextView>(R.id.history_item_tariff).text = legend(historyItem.tariffType)
    findViewById<TextView>(R.id.history_item_tariff).setTextColor(tariffTopColor(historyItem.tariffType))
    findViewById<CardView>(R.id.history_item_tariff_card).setCardBackgroundColor(tariffBottomColor(historyItem.tariffType))
    // Only a contractor equal to the compared literal, case included, gets the alternative pin;
    // every other value gets the plain red pin.
    findViewById<ImageView>(R.id.history_item_pin).setImageResource(if (historyItem.station.contractor == "EON") R.drawable.ic_pin_zse_red else R.drawable.ic_pin_red)
    findViewById<TextView>(R.id.history_item_station).text = historyItem.station.name
    findViewById<TextView>(R.id.historyStart).text = historyItem.startTime.toFullDate()
    // price is in cents, so 1234 shows as 12.34 €, subject to precision's format.
    findViewById<TextView>(R.id.history_item_price).text = "${precision.format(historyItem.price.toFloat() / 100)} €"
    // durationParts receives the end time first. Leading zero units are dropped but inner zeros
    // stay: 0 days, 2 h, 0 min and 5 s shows the hour, minute and second parts with the localized
    // abbreviations.
    findViewById<TextView>(R.id.history_item_duration).text = durationParts(historyItem.endTime, historyItem.startTime).run {
        if (this.first != 0) "${this.first}${stringOf(R.string.day_abbr)} ${this.second}${stringOf(R.string.hour_abbr)} ${this.third}${stringOf(R.string.minute_abbr)} ${this.fourth}${stringOf(R.string.second_abbr)}"
        else if (this.second != 0) "${this.second}${stringOf(R.string.hour_abbr)} ${this.third}${stringOf(R.string.minute_abbr)} ${this.fourth}${stringOf(R.string.second_abbr)}"
        else if (this.third != 0) "${this.third}${stringOf(R.string.minute_abbr)} ${this.fourth}${stringOf(R.string.second_abbr)}"
        else "${this.fourth}${stringOf(R.string.second_abbr)}"
    }
    setOnClickListener {
        showChargingDetail(historyItem)
    }
}

/**
 * Wires the month summary once the view is attached. Three subscriptions run side by side. One
 * follows login and loading state, one turns the prepaid gauge, and one renders totals, charts and
 * the recent list. All three follow the shared selected-month subject, so a month change made
 * elsewhere redraws this view.
 */
fun View.historySummary(type: ConsumptionType) {
    whenAttached {

        // Local to this view and starting in kWh mode. It is combined with the history in the
        // third binding, so tapping a card redraws from the last loaded data without a new
        // request.
        val selectedType = BehaviorSubject.createDefault(SortOrder.CAPACITY)

        findViewById<CardView>(R.id.history_kwh_card).setOnClickListener {
            selectedType.onNext(SortOrder.CAPACITY)
        }
        findViewById<CardView>(R.id.history_eur_card).setOnClickListener {
            selectedType.onNext(SortOrder.PRICE)
        }

        // Reads the month once, at the moment of the pull, and requests a refresh of that month
        // only.
        findViewById<SwipeRefreshLayout>(R.id.history_swipe).setOnRefreshListener {
            selectedMonthObs.subscribeOnce {
                dispatch(ChargingEvent.RefreshChargingHistory(it))
            }
        }

        // Nothing is emitted while logged out. switchMap drops the previous stream when the
        // session or month changes. Each slot is paired with its month so dispatches target the
        // right month.
        bind(state.session.switchMap { session ->
            when (session) {
                is Session.Logged -> selectedMonthObs.switchMap { month -> state.chargingHistory(month).map { month to it } }
                else -> Observable.empty()
            }
        }) { (month, slot) ->
            when (slot) {
                is Result2.Idle -> dispatch(ChargingEvent.GetChargingHistory(month))
                is Result2.Failure -> {
                    // The title is set here because the success handler, which normally sets it,
                    // does not run on failure. Retry dispatches the same load that the Idle case
                    // sends for a month not yet requested.
                    rootOf(this@historySummary).findViewById<TextView>(R.id.historyMonthTitle).text = "${resources.getStringArray(R.array.history_months)[month.month - 1]} ${month.year}"
                    findViewById<RecyclerListView>(R.id.history_recycler_error).showErrorState(slot.error) { dispatch(ChargingEvent.GetChargingHistory(month)) }
                }
                else -> {}
            }

            // Non-null only on Success; the swipe and visibility rules below depend on it.
            val data = (slot as? Result2.Success)?.value

            with(findViewById<SwipeRefreshLayout>(R.id.history_swipe)) {
                // The spinner shows while a refresh of loaded data runs, and pulling stays
                // disabled until data has loaded once.
                isRefreshing = data?.refresh is Async.Loading
                isEnabled = data != null
            }

            // The error list shows only on Failure, progress only on Pending and content only on
            // Success; Idle shows none of them.
            findViewById<RecyclerListView>(R.id.history_recycler_error).visible(slot is Result2.Failure)
            findViewById<View>(R.id.history_progress).visible(slot is Result2.Pending)
            findViewById<SwipeRefreshLayout>(R.id.history_swipe).visible(data != null)
            // This check uses all consumption; the third binding sets the empty view again from
            // the type-filtered list.
            findViewById<RecyclerListView>(R.id.history_recycler_empty).visible(data != null && data.data.consumption.isEmpty())
        }


        // Passes only Success slots whose refresh is Uninitialized, so nothing reaches the gauge
        // while refresh holds any other state, such as Loading.
        bind(selectedMonthObs, { month ->
            state.chargingHistory(month)
                    .filter { it is Result2.Success }
                    .map { (it as Result2.Success) }
                    .filter { it.value.refresh == Async.Uninitialized }
                    .map { it.value.data }
        }) { _, history ->
            // Share of the prepaid credit that is left, used to turn the gauge needle
            val budget = history?.prepaid?.run { (balance.toDouble() / total.toDouble()) }
            // Any share outside 0..1 leaves the needle at 0. This covers missing prepaid data and
            // a zero total, where the division gives NaN or infinity. Example: a balance of 2500
            // out of 10000 gives 0.25, turning the needle 44.5 degrees.
            val rotate = if (budget != null && budget in 0.0..1.0) budget else 0.0

            // The pivot is the middle of the bottom edge, so the needle sweeps at most 178
            // degrees. Each emission restarts the turn from 0, and fillAfter holds the end angle
            // after the 2 second decelerating turn.
            val animation = RotateAnimation(0.0f, (178.0f * rotate).toFloat(),
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f)
                    .apply {
                        duration = 2000
                        interpolator = DecelerateInterpolator()
                        fillAfter = true
                    }

            findViewById<ImageView>(R.id.refreshIcon).startAnimation(animation)
        }


        // Uses the same Success filter as the gauge, combined with the kWh/EUR toggle.
        // combineLatestPair waits for both sources, and selectedType emits at once through its
        // default.
        bind(selectedMonthObs, { month ->
            combineLatestPair(
                    state.chargingHistory(month)
                            .filter { it is Result2.Success }
                            .map { (it as Result2.Success) }
                            .filter { it.value.refresh == Async.Uninitialized }
                            .map { it.value.data },
                    selectedType
            )
        }) { month, (history, selected) ->

            val consumption = history.consumption
            val updated = history.updated
            val costs = history.costs
            // The update note is hidden when the history carries no timestamp.
            findViewById<TextView>(R.id.consumption_updated).visible(updated != null)
            if (updated != null) {
                findViewById<TextView>(R.id.consumption_updated).text = stringOf(R.string.consumption_updated, updated.toFullDate())
            }
            rootOf(this@historySummary).findViewById<TextView>(R.id.historyMonthTitle).text = "${resources.getStringArray(R.array.history_months)[month.month - 1]} ${month.year}"

            // Gives totals for the chosen type: monthly in cents and monthlyK in watt-hours. For
            // example, 4530 and 61,200 display as 45.30 € and 61.20 kWh.
            val monthly = when (type) {
                PRIVATE -> costs.privateCharging.totalCharging
                PUBLIC -> costs.publicCharging.total
                OVERALL -> costs.total
            }

            val monthlyK = when (type) {
                PRIVATE -> costs.privateCharging.wattHours
                PUBLIC -> costs.publicCharging.wattHours
                OVERALL -> costs.wattHours
            }

            // The price row hides only when the price total is exactly zero; the kWh total always
            // shows.
            findViewById<LinearLayout>(R.id.history_total_price_layout).visible(monthly != 0)
            findViewById<TextView>(R.id.historyTotalPrice).text = "${precision.format(monthly / 100.0)} €"
            findViewById<TextView>(R.id.historyTotalKwh).text = "${precision.format(monthlyK / 1000.0)} ${stringOf(R.string.kWh)}"

            // The selected card gets the primary background with white text, and the other card
            // the inverse. The same choice shows the bar chart and legend for CAPACITY, or the pie
            // chart for PRICE.
            findViewById<CardView>(R.id.history_kwh_card).setCardBackgroundColor(colorOf(if (selected == SortOrder.PRICE) R.color.white else R.color.colorPrimary))
            findViewById<TextView>(R.id.kwhLabel).setTextColor(colorOf(if (selected == SortOrder.PRICE) R.color.colorPrimary else R.color.white))
            findViewById<CardView>(R.id.history_eur_card).setCardBackgroundColor(colorOf(if (selected == SortOrder.CAPACITY) R.color.white else R.color.colorPrimary))
            findViewById<TextView>(R.id.eurLabel).setTextColor(colorOf(if (selected == SortOrder.CAPACITY) R.color.colorPrimary else R.color.white))
            findViewById<View>(R.id.bar_chart).visible(selected == SortOrder.CAPACITY)
            findViewById<View>(R.id.pie_chart).visible(selected == SortOrder.PRICE)
            findViewById<LinearLayout>(R.id.history_linear_legend).setVisibleIf(selected == SortOrder.CAPACITY)

            // Missing prepaid data shows 0.0 €; this amount skips precision's format. The frame
            // shows only while validUntil is later than Date().time.
            findViewById<TextView>(R.id.prepaidAmount).text = "${(history.prepaid?.balance ?: 0L) / 100.0} €"
            findViewById<FrameLayout>(R.id.prepaid).visible(history.prepaid != null && history.prepaid.validUntil > Date().time)

            bindHistoryChart(consumption, month, selected, type)

            bindCosts(costs, type)

            // Uses the same split bindHistoryChart applies, so the list and chart cover the same
            // sessions.
            val shownItems = when (type) {
                PRIVATE -> consumption.filter { it.isPrivate }
                PUBLIC -> consumption.filter { !it.isPrivate }
                OVERALL -> consumption
            }

            findViewById<RecyclerListView>(R.id.history_recycler_empty).setVisibleIf(shownItems.isEmpty())
            findViewById<RecyclerListView>(R.id.historyRecycler).setVisibleIf(shownItems.isNotEmpty())

            if (shownItems.isNotEmpty()) {
                // The header takes its month from the first item of the unsorted list. It is
                // followed by at most five rows, newest end time first.
                findViewById<RecyclerListView>(R.id.historyRecycler).setItems(listOf(historyMoreItem(shownItems.first().endTime, type)) + shownItems.sortedByDescending { it.endTime }.take(5).map { (historyItemView(it)) })
            } else {
                // Credit is passed only while it is still valid. The action switches the bottom
                // bar to tab 2.
                findViewById<RecyclerListView>(R.id.history_recycler_empty).showCreditState(
                        R.drawable.img_empty_charging,
                        stringOf(R.string.history_charge_empty_title),
                        stringOf(R.string.history_charge_empty_message),
                        action = stringOf(R.string.history_charge_empty_start_charge),
                        credit = history.prepaid?.run { if (validUntil > Date().time) balance else null }
                ) {
                    rootOf(this@historySummary).findViewById<BottomNavigationView>(R.id.bottom_bar).selectTab(2)
                }
            }
        }
    }
}

/**
 * Returns the day count of a 1-based month; month - 1 converts it to Calendar's zero-based month.
 * Day 1 is set together with year and month, so today's day of month cannot roll the date forward.
 * February of a leap year gives 29.
 */
fun daysInMonth(date: HistoryKey): Int {
    val cal = Calendar.getInstance()
    cal.set(date.year, date.month - 1, 1)
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * Fills the PRICE view: pie slices, the breakdown table for the type, the label amounts and label
 * bolding on slice selection. A null costs changes nothing and leaves the previous chart in place.
 */
fun View.bindCosts(costs: Costs?, type: ConsumptionType) {
    if (costs != null) {
        val pc = costs.privateCharging
        val pub = costs.publicCharging
        // Slice values are raw cents passed through precision's text format and parsed back to
        // Float. They are therefore rounded to that format's decimals, and only their proportions
        // affect the chart.
        val charts = mutableListOf<PieEntry>()
        // Slices fall back to 1 when the total is zero so the chart is still drawn
        charts.addAll(when (type) {
            PRIVATE -> {
                val visibility = pc.totalCharging != 0
                listOf(
                        PieEntry("${precision.format(if (visibility) pc.highTariffCharging else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pc.lowTariffCharging else 1)}".toFloat())
                )
            }
            // Public slices run AC, DC, UFC, roaming, parking, reservation, other. The label pairs
            // in onValueSelected follow this order.
            PUBLIC -> {
                val visibility = pub.total != 0
                listOf(
                        PieEntry("${precision.format(if (visibility) pub.chargingAC else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.chargingDC else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.chargingUFC else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.roaming else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.parking else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.reservation else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.other else 1)}".toFloat())
                )
            }
            OVERALL -> {
                val visibility = costs.total != 0
                listOf(
                        PieEntry("${precision.format(if (visibility) pc.highTariffCharging else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pc.lowTariffCharging else 1)}".toFloat()),
                        PieEntry("${precision.format(if (visibility) pub.totalCharging else 1)}".toFloat())
                )
            }
        })
        // Colours apply by slice index, so each resource array must list colours in the matching
        // entry order.
        val colors = when (type) {
            PRIVATE -> context.resources.getIntArray(R.array.graph_colors_private)
            PUBLIC -> context.resources.getIntArray(R.array.graph_colors_public)
            OVERALL -> context.resources.getIntArray(R.array.graph_colors_overall)
        }

        // Values are not drawn on slices and the chart legend is off; the tables below carry the
        // amounts.
        val dataSet = PieDataSet(charts, "").apply {
            setColors(colors.toList())
            setSliceSpace(2f)
            setDrawValues(false)
        }

        findViewById<PieChart>(R.id.pieChartView).apply {
            data = PieData(dataSet)
            isRotationEnabled = false
            description.isEnabled = false
            legend.isEnabled = false
            animateY(600, Easing.EasingOption.EaseInOutQuad)
            invalidate()
        }

        // Only the table for the current type is visible.
        findViewById<TableLayout>(R.id.private_charging).visible(type == PRIVATE)
        findViewById<TableLayout>(R.id.public_charging).visible(type == PUBLIC)
        findViewById<TableLayout>(R.id.overall_charging).visible(type == OVERALL)

        // Replaces any earlier listener, so the captured charts list and type always belong to the
        // latest bind.
        findViewById<PieChart>(R.id.pieChartView).setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {
                // Sets every label of the current table to referenceText's typeface at normal
                // weight: four labels for PRIVATE, fourteen for PUBLIC and six for OVERALL.
                val (ids, font) = when (type) {
                    PRIVATE -> listOf(R.id.privateLabel1, R.id.privateLabel2, R.id.privateLabel3, R.id.privateLabel4)
                    PUBLIC -> listOf(R.id.publicLabel1, R.id.publicLabel2, R.id.publicLabel3, R.id.publicLabel4, R.id.publicLabel5
                        , R.id.publicLabel6, R.id.publicLabel7, R.id.publicLabel8, R.id.publicLabel9, R.id.publicLabel10, R.id.publicLabel11, R.id.publicLabel12, R.id.publicLabel13, R.id.publicLabel14)
                    OVERALL -> listOf(R.id.overallLabel1, R.id.overallLabel2, R.id.overallLabel3, R.id.overallLabel4, R.id.overallLabel5, R.id.overallLabel6)
                } to findViewById<TextView>(R.id.referenceText).typeface
                ids.map { findViewById<TextView>(it) }.forEach {
                    it.setTypeface(font, Typeface.NORMAL)
                }
            }

            // Bolds the label pair that belongs to the selected slice
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                // Looks the entry up in this bind's list. An entry that is not found gives -1, so
                // every label stays normal.
                val index = charts.indexOf(e)
                val (ids, font) = when (type) {
                    PRIVATE -> listOf(
                            listOf(R.id.privateLabel1, R.id.privateLabel2),
                            listOf(R.id.privateLabel3, R.id.privateLabel4)
                    )
                    // Pairs are ordered by slice, not by label number: slice 4 (parking) maps to
                    // labels 11-12 and slice 5 (reservation) to labels 9-10, matching where the
                    // amounts are written below.
                    PUBLIC -> listOf(
                            listOf(R.id.publicLabel1, R.id.publicLabel2),
                            listOf(R.id.publicLabel3, R.id.publicLabel4),
                            listOf(R.id.publicLabel5, R.id.publicLabel6),
                            listOf(R.id.publicLabel7, R.id.publicLabel8),
                            listOf(R.id.publicLabel11, R.id.publicLabel12),
                            listOf(R.id.publicLabel9, R.id.publicLabel10),
                            listOf(R.id.publicLabel13, R.id.publicLabel14)
                    )
                    OVERALL -> listOf(
                            listOf(R.id.overallLabel1, R.id.overallLabel2),
                            listOf(R.id.overallLabel3, R.id.overallLabel4),
                            listOf(R.id.overallLabel5, R.id.overallLabel6)
                    )
                } to findViewById<TextView>(R.id.referenceText).typeface

                ids.forEachIndexed { i, listOf ->
                    listOf.map { findViewById<TextView>(it) }.forEach {
                        it.setTypeface(font, if (index == i) Typeface.BOLD else Typeface.NORMAL)
                    }
                }
            }
        })

        // Only the first label of each pair receives an amount, converted from cents to euros; for
        // example, a parking value of 250 sets publicLabel11 to 2.50 €.
        when (type) {
            PRIVATE -> {
                findViewById<TextView>(R.id.privateLabel1).text = "${precision.format(pc.highTariffCharging / 100.0)} €"
                findViewById<TextView>(R.id.privateLabel3).text = "${precision.format(pc.lowTariffCharging / 100.0)} €"
            }
            PUBLIC -> {
                findViewById<TextView>(R.id.publicLabel1).text = "${precision.format(pub.chargingAC / 100.0)} €"
                findViewById<TextView>(R.id.publicLabel3).text = "${precision.format(pub.chargingDC / 100.0)} €"
                findViewById<TextView>(R.id.publicLabel5).text = "${precision.format(pub.chargingUFC / 100.0)} €"
                findViewById<TextView>(R.id.publicLabel9).text = "${precision.format(pub.reservation / 100.0)} €"
                findViewById<TextView>(R.id.publicLabel11).text = "${precision.format(pub.parking / 100.0)} €"
                findViewById<TextView>(R.id.publicLabel7).text = "${precision.format(pub.roaming / 100.0)} €"
                findViewById<TextView>(R.id.publicLabel13).text = "${precision.format(pub.other / 100.0)} €"
            }
            OVERALL -> {
                findViewById<TextView>(R.id.overallLabel1).text = "${precision.format(pc.highTariffCharging / 100.0)} €"
                findViewById<TextView>(R.id.overallLabel3).text = "${precision.format(pc.lowTariffCharging / 100.0)} €"
                findViewById<TextView>(R.id.overallLabel5).text = "${precision.format(pub.total / 100.0)} €"
            }
        }

    }
}

// Rounds up to the next multiple of the value's order of magnitude
infix fun Double.roundedMax(maxValue: Double): Double {
    // Rounds up to a multiple of the power of ten at or below the value: 3.65 gives 4, 36.5 gives
    // 40, 365 gives 400, and 0 stays 0. Negative values take the first branch. From one million
    // up, maxValue / 3 is returned unrounded.
    return when {
        this < 10 -> ceil(this / 1.0) * 1.0
        this < 100 -> ceil(this / 10.0) * 10.0
        this < 1000 -> ceil(this / 100.0) * 100.0
        this < 10000 -> ceil(this / 1000.0) * 1000.0
        this < 100000 -> ceil(this / 10000.0) * 10000.0
        this < 1000000 -> ceil(this / 100000.0) * 100000.0
        else -> maxValue / 3.0
    }
}
