/*
 * Sets up the charging screen and holds small helpers for it. Once the view is attached, the setup
 * resets the toolbar and binds combined session and charging state to LoginStateBinder and summary
 * state to ChargeStateBinder. It then installs the toolbar menu and wires the tabs, pager adapter
 * and page listener together. The dialog helpers show one-button alerts, and durationParts splits
 * an elapsed span into days, hours, minutes and seconds.
 */
package app.charging3

import android.text.format.DateUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.appOf
import app.http.TimeQuadruple
import app.http.combineLatestPair
import app.http.whenAttached
import app.ui2.createAlertDialog
import app.ui2.getString
import com.google.android.material.tabs.TabLayout
import io.reactivex.Observable
import java.util.Date
import java.util.concurrent.TimeUnit
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R

/**
 * Emits a rising count once per second, starting after one second; each subscriber gets its own
 * timer.
 */
val tickFlow: Observable<Long> = Observable.interval(1L, TimeUnit.SECONDS)

internal fun View.setupChargingScreen() {
    whenAttached {
        findViewById<Toolbar>(ViewIds.chargingToolbar).title = getString(R.string.charge_title)
        findViewById<Toolbar>(ViewIds.chargingToolbar).subtitle = ""

        bind(combineLatestPair(appOf().sessionState(), appOf().chargingState()),
            LoginStateBinder(this@setupChargingScreen))

        bind(appOf().chargeSummaryState(), ChargeStateBinder(this@setupChargingScreen))

        findViewById<Toolbar>(ViewIds.chargingToolbar).apply {
            // Clearing before inflating keeps a repeated setup from stacking duplicate menu items.
            menu.clear()
            inflateMenu(R.menu.charge_menu)
            setOnMenuItemClickListener(ChargeMenuItemListener(this@setupChargingScreen))
        }

        // Removing old listeners first leaves one page listener, so each page change dispatches
        // its requests once.
        findViewById<ViewPager>(ViewIds.chargingPager).clearOnPageChangeListeners()
        findViewById<TabLayout>(ViewIds.chargingTabs).setupWithViewPager(findViewById<ViewPager>(ViewIds.chargingPager))
        findViewById<ViewPager>(ViewIds.chargingPager).adapter = ChargingTabsPagerAdapter(this@setupChargingScreen.context)
        findViewById<ViewPager>(ViewIds.chargingPager).addOnPageChangeListener(ChargePageChangeListener(this@setupChargingScreen))
    }
}

internal fun View.showChargeableDialog() {
    context.createAlertDialog(
        title = getString(R.string.station_connector_chargeable_title),
        message = getString(R.string.station_connector_chargeable_message),
        positiveText = getString(R.string.ok))
}

internal fun View.showRoamingDialog() {
    context.createAlertDialog(
        title = getString(R.string.station_connector_roaming_title),
        message = getString(R.string.station_connector_roaming_message),
        positiveText = getString(R.string.ok))
}

/**
 * Returns zeros when time lies after startTime. Example: 90,061,000 ms gives 1 day with 3,661,000
 * left, then 1 hour with 61,000 left, then 1 minute and 1 second; leftover milliseconds are
 * dropped.
 */
internal fun durationParts(startTime: Long = Date().time, time: Long): TimeQuadruple<Int, Int, Int, Int> {
    val dateThen = Date(time)
    val dateNow = Date(startTime)

    if (dateThen.after(dateNow))
        return TimeQuadruple(0, 0, 0, 0)

    var different = dateNow.time - dateThen.time

    val unit = TimeUnit.MILLISECONDS

    val elapsedDays = unit.toDays(different)
    different -= DateUtils.DAY_IN_MILLIS * elapsedDays

    val elapsedHours = unit.toHours(different)
    different -= DateUtils.HOUR_IN_MILLIS * elapsedHours

    val elapsedMinutes = unit.toMinutes(different)
    different -= DateUtils.MINUTE_IN_MILLIS * elapsedMinutes

    val elapsedSeconds = unit.toSeconds(different)

    return TimeQuadruple(elapsedDays.toInt(), elapsedHours.toInt(), elapsedMinutes.toInt(), elapsedSeconds.toInt())
}
