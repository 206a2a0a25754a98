/*
 * Builds the rows and the screen state for the charging history list. historyOverview reads the
 * filter and the history key from the launching intent, which openHistory writes. It then combines
 * the session state with the history result and redraws the list on each update. Sessions are
 * filtered by tariff, sorted newest first and grouped by calendar day, and each group becomes one
 * header row followed by its session rows.
 */
package app.history

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.ChargingEvent
import app.base.app
import app.base.dispatchEvent
import app.base.gson
import app.charging.HistoryItem
import app.charging.HistoryKey
import app.charging.SessionState
import app.charging.tariffBottomColor
import app.charging.tariffLegend
import app.charging.tariffTopColor
import app.charging3.durationParts
import app.charging3.startChargingSummary
import app.data.prefs.showEmptyState
import app.data.prefs.showErrorState
import app.data.prefs.showUnloggedScreen
import app.data.store.HistoryFilter
import app.http.Async
import app.http.Result2
import app.http.combineLatestPair
import app.http.showAs
import app.http.whenAttached
import common.RecyclerListView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import ui.history.HistoryOverview
import app.ui2.activity
import app.ui2.getString
import app.ui2.getStringExtra
import views.goBack
import app.ui2.visible

fun headerView(time: Long, price: Int) = buildHeader(time, price)
fun formatDate(time: Long) = formatWeekdayDate(time)

/**
 * Prices are in hundredths, so 1250 is shown as the formatted 12.5 followed by the euro sign. A
 * header whose sum is zero keeps its date but hides the price.
 */
private fun buildHeader(time: Long, price: Int) = R.layout.history_header.showAs {
    findViewById<TextView>(ViewIds.history_header_date).text = formatDate(time)
    findViewById<TextView>(ViewIds.history_header_price).text = "${HistoryScreen.decimalFormat.format(price / 100.0)} €"
    findViewById<TextView>(ViewIds.history_header_price).visible = (price != 0)
}

fun buildItem(historyItem: HistoryItem) = R.layout.history_item.showAs {
    findViewById<TextView>(ViewIds.history_item_tariff).text =
        tariffLegend(historyItem.tariffType)
    findViewById<TextView>(ViewIds.history_item_tariff).setTextColor(tariffTopColor(historyItem.tariffType))
    findViewById<CardView>(ViewIds.history_item_tariff_card).setCardBackgroundColor(tariffBottomColor(historyItem.tariffType))
    // Stations whose contractor equals the one literal value get their own pin drawable, and every
    // other station gets the generic red pin.
    findViewById<ImageView>(ViewIds.history_item_pin).setImageResource(when (historyItem.station.contractor) {
        "EON" -> R.drawable.ic_pin_zse_red
        else -> R.drawable.ic_pin_red
    })
    findViewById<TextView>(ViewIds.history_item_station).text = historyItem.station.name
    findViewById<TextView>(ViewIds.history_item_car).text =
        historyItem.car?.let { car -> listOf(car.manufacturer.name, car.name).joinToString(" ") }
            ?: getString(R.string.history_car_undefined)
    // Converts the price from hundredths in the same way as the header does, but uses float
    // division.
    findViewById<TextView>(ViewIds.history_item_price).text = "${HistoryScreen.decimalFormat.format(historyItem.price.toFloat() / 100)} €"

    val (days, hours, minutes, seconds) = durationParts(historyItem.endTime, historyItem.startTime)
    // Units are dropped from the front while they are zero. With days=0, hours=2, minutes=0 and
    // seconds=7 the text shows hours, minutes and seconds, including the zero minutes.
    findViewById<TextView>(ViewIds.history_item_duration).text = when {
        days != 0 -> "$days${getString(R.string.day_abbr)} $hours${getString(R.string.hour_abbr)} $minutes${getString(R.string.minute_abbr)} $seconds${getString(R.string.second_abbr)}"
        hours != 0 -> "$hours${getString(R.string.hour_abbr)} $minutes${getString(R.string.minute_abbr)} $seconds${getString(R.string.second_abbr)}"
        minutes != 0 -> "$minutes${getString(R.string.minute_abbr)} $seconds${getString(R.string.second_abbr)}"
        else -> "$seconds${getString(R.string.second_abbr)}"
    }

    // Tapping a row opens the charging summary for that session.
    setOnClickListener {
        startChargingSummary(historyItem)
    }
}

fun View.historyOverview() = whenAttached {
    // The extra must be present and must name a HistoryFilter constant. A missing extra fails at
    // the !! and an unknown name makes valueOf throw.
    val tariffType = activity.intent.getStringExtra("TARIFF_KEY")!!.let { tariffKey ->
        HistoryFilter.valueOf(tariffKey)
    }
    findViewById<Toolbar>(ViewIds.history_toolbar).title = getString(R.string.history_toolbar)
    findViewById<Toolbar>(ViewIds.history_toolbar).setNavigationOnClickListener {
        goBack()
    }

    // A missing or unparsable key closes the screen and returns early, so no listeners or bindings
    // are set up.
    val historyKey = try {
        gson.fromJson(getStringExtra("HISTORY_KEY"), HistoryKey::class.java)
    } catch (_: Throwable) {
        null
    } ?: run {
        goBack()
        return@whenAttached
    }
    // Pull to refresh asks for a refresh of this key rather than a fresh load.
    findViewById<SwipeRefreshLayout>(ViewIds.history_refresh).setOnRefreshListener {
        dispatchEvent(ChargingEvent.RefreshChargingHistory(historyKey))
    }

    // The block reruns whenever either the session state or the history result changes.
    bind(combineLatestPair(app.sessionState(), app.history(historyKey))) { (sessionState, result) ->
        when {
            sessionState is SessionState.EmptyState || sessionState is SessionState.NotLogged -> findViewById<RecyclerListView>(
                ViewIds.history_recycler
            ).showUnloggedScreen(message = getString(R.string.unlogged_message_history))
            sessionState is SessionState.Logged -> when (result) {
                is Result2.Idle -> dispatchEvent(ChargingEvent.GetChargingHistory(historyKey))
                is Result2.Success -> result.value.data.consumption.filter { item ->
                    when (tariffType) {
                        HistoryFilter.PRIVATE -> item.isPrivate
                        HistoryFilter.PUBLIC -> item.isPrivate == false
                        HistoryFilter.OVERALL -> true
                    }
                }.sortedByDescending { it.endTime }
                    .groupBy { formatDate(it.endTime) }
                    .flatMap { (_, values) ->
                        val timestamp = values.first().endTime
                        listOf(headerView(timestamp, values.sumOf { it.price.toInt() })) +
                                values.sortedByDescending { it.endTime }.map { buildItem(it) }
                    }.let { items ->
                        when {
                            // The empty state also appears when sessions exist but none of them
                            // match the chosen filter.
                            items.isEmpty() -> findViewById<RecyclerListView>(ViewIds.history_recycler).showEmptyState(
                                R.drawable.img_empty_charging,
                                title = getString(R.string.history_charge_empty_title),
                                message = getString(R.string.history_charge_empty_message)
                            )
                            else -> findViewById<RecyclerListView>(ViewIds.history_recycler).setItems(items)
                        }
                    }
                is Result2.Failure -> findViewById<RecyclerListView>(ViewIds.history_recycler).showErrorState(result.error) {
                    dispatchEvent(ChargingEvent.GetChargingHistory(historyKey))
                }
                is Result2.Pending -> {

                }
            }
        }
        // This runs outside the session check, so the spinner and the enabled state follow the
        // result even when the user is logged out. Pull to refresh stays disabled until a Success
        // arrives.
        findViewById<SwipeRefreshLayout>(ViewIds.history_refresh).let { view ->
            view.isRefreshing = result is Result2.Success && result.value.refresh is Async.Loading
            view.isEnabled = result is Result2.Success
        }

        // A Pending result leaves the list as it is, and only this progress view shows it.
        findViewById<View>(ViewIds.history_progress).visible = (result is Result2.Pending)
    }
}

/**
 * The extra key strings must stay identical to those read in historyOverview. The filter travels
 * by its enum name, and the key travels as JSON.
 */
fun View.openHistory(date: HistoryKey, type: HistoryFilter) = context.startActivity(Intent(context, HistoryOverview::class.java).apply {
    putExtra("HISTORY_KEY", gson.toJson(date))
    putExtra("TARIFF_KEY", type.name)
})

/**
 * Uses the device's default locale and time zone, so both the header text and the day grouping
 * follow the device settings.
 */
private fun formatWeekdayDate(time: Long): String = SimpleDateFormat("EEEE, dd.MMMM.yyyy", Locale.getDefault()).format(
    Date(time)
)
