/*
 * Binds the private charging screen to the app's state flows once the view is attached. On attach
 * it requests the charging status and history. It then subscribes to the charging status, the stop
 * result, a combination of private station, user and charging state, and the charging state paired
 * with a timer. Each emission rewrites the views in place. The station branch shows one child of
 * the content frame (active charging, wallbox, waiting or no wallbox) and also drives the start
 * button, which lives in the host activity. Pull-to-refresh and the error retry repeat the two
 * initial requests.
 */
package app.charging2

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.ChargingEvent
import app.base.AppHelpers
import app.charging.ChargingState
import app.charging.TariffType
import app.charging.connectorColorBasic
import app.charging.connectorDrawable
import app.charging.connectorLabelShort
import app.charging.connectorTextColor
import app.charging.tariffBottomColor
import app.charging.tariffLabel
import app.charging.tariffTopColor
import app.charging3.durationParts
import app.charging3.scheduleChargingAlarm
import app.charging3.startChargingInit
import app.charging3.timer
import app.history.decimalFormat
import app.http.Async
import app.http.Result2
import app.http.combineLatestPair
import app.http.combineLatestTriple
import app.http.errorMessage as describeDetail
import app.http.describeParsingError
import app.http.errorTitle as describeTitle
import app.http.hasHttpCode
import app.http.logError
import app.http.rightOrNull
import app.http.whenAttached
import app.http.observeWhileAttached
import sk.zse.drive.R.id as ViewIds
import app.ui2.bottomInset
import app.ui2.dpToPx
import app.ui2.getColor
import app.ui2.getDimensionPx
import app.ui2.getStringRes
import app.ui2.hide
import app.ui2.hostActivity
import app.ui2.bindProgress
import app.ui2.screenHeight
import app.ui2.setVisible
import app.ui2.show
import app.ui2.showChildOnly
import app.ui2.snackbar
import java.net.HttpURLConnection
import premium.bindOnboarding
import sk.zse.drive.R

/**
 * The body runs only once v is attached. The two dispatches come first, so the observers below
 * receive the responses to these requests.
 */
fun bindChargingScreen(v: View) = v.whenAttached {
    AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingStatusRequest)
    AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingHistoryRequest)

    // Pull-to-refresh goes through resetRefresh, which repeats the two attach-time requests.
    v.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).setOnRefreshListener {
        resetRefresh(v)
    }

    // On success the charging alarm is scheduled from the start time and notification delay. Both
    // use data!!, so a success with null data throws here.
    observeWhileAttached(AppHelpers.appOf(v).chargingStatus()) { result ->
        when (result) {
            is Result2.Success -> scheduleChargingAlarm(
                v.hostActivity(),
                result.value.data!!.charging.startOfCharging,
                result.value.data!!.notificationDelay
            )

            is Result2.Failure -> if (result.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND)) {
                // a missing status is not reported
            } else {
                // Status failures other than 404 are logged, then shown as a snackbar. The
                // charging-status string is passed to describeParsingError with the error.
                v.findViewById<CoordinatorLayout>(ViewIds.private_charge_coordinator).snackbar(
                    logError(result.error).describeParsingError(v.context, v.getStringRes(R.string.error_charging_status))
                )
            }

            is Result2.Pending -> {}
            else -> {}
        }
        // This runs after every branch, so the small progress bar is visible exactly while the
        // status result is Pending and is hidden on success or failure.
        v.findViewById<ProgressBar>(ViewIds.status_progress).setVisible(result is Result2.Pending)
    }

    // A failed stop request is mapped by HTTP code: 402 shows the payment message, 403 only
    // re-requests history, 404 shows the connector message, and any other code is logged and
    // described.
    observeWhileAttached(AppHelpers.appOf(v).stopStatus()) { result ->
        when (result) {
            is Result2.Failure -> if (result.error.hasHttpCode(HttpURLConnection.HTTP_PAYMENT_REQUIRED)) {
                v.findViewById<CoordinatorLayout>(ViewIds.private_charge_coordinator)
                    .snackbar(v.getStringRes(R.string.station_payment_not_found))
            } else if (result.error.hasHttpCode(HttpURLConnection.HTTP_FORBIDDEN)) {
                // A 403 shows nothing to the user. The history request refreshes the screen state
                // instead.
                AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingHistoryRequest)
            } else if (result.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND)) {
                v.findViewById<CoordinatorLayout>(ViewIds.private_charge_coordinator)
                    .snackbar(v.getStringRes(R.string.station_connector_not_found))
            } else {
                v.findViewById<CoordinatorLayout>(ViewIds.private_charge_coordinator).snackbar(
                    logError(result.error).describeParsingError(v.context, v.context.getString(R.string.error_stop_charging))
                )
            }

            else -> {}
        }
    }

    // Whenever any of the three flows emits, the whole station section is re-rendered with the
    // latest value of each.
    observeWhileAttached(
        combineLatestTriple(
            AppHelpers.appOf(v).privateStation(),
            AppHelpers.appOf(v).user(),
            AppHelpers.appOf(v).chargingState()
        )
    ) { (privateStation, user, chargingState) ->
        v.findViewById<View>(ViewIds.charging_error).setVisible(privateStation is Result2.Failure)
        // The error view and the content frame are toggled by the same condition, so exactly one
        // of them is visible.
        v.findViewById<FrameLayout>(ViewIds.private_charge_content).setVisible(privateStation !is Result2.Failure)
        when (privateStation) {
            is Result2.Failure -> {
                // The start button is looked up in the host activity rather than in v, because it
                // sits outside this view's hierarchy.
                v.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn).hide()
                v.findViewById<View>(ViewIds.charging_error).findViewById<TextView>(ViewIds.empty_screen_title).text =
                    logError(privateStation.error).describeTitle(v.context)
                v.findViewById<View>(ViewIds.charging_error).findViewById<TextView>(ViewIds.empty_screen_description).text =
                    logError(privateStation.error).describeDetail(v.context)
                v.findViewById<View>(ViewIds.charging_error).findViewById<TextView>(ViewIds.empty_screen_action).text =
                    v.getStringRes(R.string.try_again)
                // Try again repeats the same status and history requests that run on attach.
                v.findViewById<View>(ViewIds.charging_error).findViewById<TextView>(ViewIds.empty_screen_action).setOnClickListener {
                    AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingStatusRequest)
                    AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingHistoryRequest)
                }
            }

            is Result2.Success -> {
                // data!! is taken for station, tariff and the waiting flag. A Success without data
                // throws here.
                val station = privateStation.value.data!!.station
                val tariff = privateStation.value.data!!.tariff
                val isWaitingForWallbox = privateStation.value.data!!.isWaitingForWallbox
                val isLowerTariff = user.rightOrNull?.data?.isLowerTariff
                // The button shows only for an idle state with a known station and no pending
                // wallbox, so it is hidden during charging and on the waiting and no-wallbox
                // panels.
                v.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn).setVisible(
                    !isWaitingForWallbox && station != null && chargingState is ChargingState.Idle
                )
                if (chargingState is ChargingState.Idle) {
                    resetChargeImage(v.findViewById(ViewIds.private_charge_charging))
                }

                // The station data is still rendered when its background update failed. The
                // failure only adds a snackbar with the error title.
                if (privateStation.value.update is Async.Fail) {
                    v.findViewById<CoordinatorLayout>(ViewIds.private_charge_coordinator).snackbar(
                        (privateStation.value.update as Async.Fail).error.describeTitle(v.context)
                    )
                }

                // Private charging takes priority. The return skips the wallbox and no-wallbox
                // branches, and the button was already hidden above.
                if (chargingState is ChargingState.Charging && chargingState.isPrivate) {
                    // showChildOnly switches the content frame to its active-charging child.
                    v.findViewById<FrameLayout>(ViewIds.private_charge_content).showChildOnly(R.id.private_charge_charging)
                    v.findViewById<LinearLayout>(ViewIds.charge_charged_power)
                        .setVisible(chargingState.chargedWattHours?.takeIf { it != 0L } != null)
                    v.findViewById<TextView>(ViewIds.charge_charged_power_value).text =
                        "${decimalFormat.format((chargingState.chargedWattHours ?: 0L) / 1000.0)} ${v.getStringRes(R.string.kWh)}"
                    v.findViewById<View>(ViewIds.private_charge_charging).showChargingState(chargingState)
                    return@observeWhileAttached
                }

                if (!isWaitingForWallbox && station != null) {
                    // wallbox below is the content frame itself, so the lookups that follow search
                    // all of its children.
                    v.findViewById<FrameLayout>(ViewIds.private_charge_content).showChildOnly(R.id.private_wallbox)
                    val wallbox = v.findViewById<FrameLayout>(ViewIds.private_charge_content)

                    // Only the first connector is shown. With no connectors, the status card is
                    // hidden and the start button's click does nothing.
                    val connector = station.connectors.firstOrNull()
                    wallbox.findViewById<CardView>(ViewIds.private_new_wallbox_status).setVisible(connector != null)
                    if (connector != null) {
                        wallbox.findViewById<AppCompatTextView>(ViewIds.private_new_wallbox_status_text).text =
                            wallbox.connectorLabelShort(connector.state)
                        wallbox.findViewById<AppCompatTextView>(ViewIds.private_new_wallbox_status_text).setTextColor(
                            wallbox.connectorTextColor(connector.state)
                        )
                        wallbox.findViewById<CardView>(ViewIds.private_new_wallbox_status).setCardBackgroundColor(
                            wallbox.connectorColorBasic(connector.state)
                        )
                        wallbox.findViewById<AppCompatTextView>(ViewIds.private_new_wallbox_status_text)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, wallbox.connectorDrawable(connector.state), null)
                    }
                    // The listener of an earlier emission goes first, so showing the value sends nothing.
                    wallbox.findViewById<SwitchCompat>(ViewIds.private_new_wallbox_low_tariff).setOnCheckedChangeListener(null)
                    wallbox.findViewById<SwitchCompat>(ViewIds.private_new_wallbox_low_tariff).isChecked = isLowerTariff ?: false
                    // Returning true consumes every touch, so the seek bar cannot be dragged by
                    // the user.
                    wallbox.findViewById<AppCompatSeekBar>(ViewIds.private_new_wallbox_seekbar).setOnTouchListener { _, _ ->
                        true
                    }

                    // A user who prefers the low tariff, while the current tariff is absent or not
                    // LOW_TARIFF, gets a greyed, disabled button whose text includes the
                    // low-tariff start time.
                    if (isLowerTariff == true && tariff?.type != TariffType.LOW_TARIFF) {
                        wallbox.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn).isEnabled = false
                        wallbox.hostActivity().findViewById<TextView>(ViewIds.private_start_charging_text).text =
                            wallbox.context.getString(R.string.private_charging_button_late, tariff?.lowTariffFrom.orEmpty())
                        wallbox.hostActivity().findViewById<TextView>(ViewIds.private_start_charging_text)
                            .setTextColor(wallbox.getColor(R.color.textBlack))
                        wallbox.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn)
                            .setCardBackgroundColor(wallbox.getColor(R.color.divider))
                        // Replacing the click listener with an empty one drops any start listener
                        // set by an earlier emission in the other branch.
                        wallbox.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn).setOnClickListener {}
                    } else {
                        wallbox.hostActivity().findViewById<TextView>(ViewIds.private_start_charging_text)
                            .setTextColor(wallbox.getColor(R.color.white))
                        wallbox.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn)
                            .setCardBackgroundColor(wallbox.getColor(R.color.colorAccent))
                        // The enabled branch restores the colour, enabled flag and text, so a
                        // button disabled by an earlier emission recovers.
                        wallbox.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn).isEnabled = true
                        wallbox.hostActivity().findViewById<TextView>(ViewIds.private_start_charging_text).text =
                            wallbox.getStringRes(R.string.private_charge_charging_start)
                        wallbox.hostActivity().findViewById<CardView>(ViewIds.private_start_charging_btn).setOnClickListener {
                            // The connector is captured from this emission, so a tap uses the
                            // first connector as it was when last rendered.
                            connector?.let { c -> wallbox.startChargingInit(StartChargingRequest(c.evseId, c.id, null)) }
                        }
                    }

                    // The comparison skips a dispatch when the switch only matches the stored
                    // preference. If isLowerTariff is null, every change dispatches.
                    wallbox.findViewById<SwitchCompat>(ViewIds.private_new_wallbox_low_tariff).setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked != isLowerTariff) {
                            // The event carries the new switch value. Any stored preference update
                            // arrives through the user flow and re-renders this section.
                            AppHelpers.dispatchEvent(wallbox, ChargingEvent.ChangeLowTariff(isChecked))
                        }
                    }
                    // Null when there is no tariff. The card holding these fields is hidden below
                    // in that case.
                    wallbox.findViewById<TextView>(ViewIds.private_new_wallbox_tariff_from).text = tariff?.lowTariffFrom
                    // Setting both fields, even to null, clears values left from an earlier
                    // tariff.
                    wallbox.findViewById<TextView>(ViewIds.private_new_wallbox_tariff_to).text = tariff?.lowTariffTo

                    // The tariff card is visible only with a tariff. Its label and colours are set
                    // only in that case.
                    wallbox.findViewById<CardView>(ViewIds.private_new_wallbox_tariff).setVisible(tariff != null)
                    if (tariff != null) {
                        wallbox.findViewById<TextView>(ViewIds.private_new_wallbox_tariff_label).text = wallbox.tariffLabel(tariff.type)
                        wallbox.findViewById<TextView>(ViewIds.private_new_wallbox_tariff_label).setTextColor(
                            wallbox.tariffTopColor(tariff.type)
                        )
                        wallbox.findViewById<CardView>(ViewIds.private_new_wallbox_tariff).setCardBackgroundColor(
                            wallbox.tariffBottomColor(tariff.type)
                        )
                    }
                } else if (isWaitingForWallbox) {
                    // The waiting panel reuses the no-wallbox child, but hides the add-wallbox
                    // card, shows the title and sets the waiting description.
                    v.findViewById<FrameLayout>(ViewIds.private_charge_content).showChildOnly(R.id.private_no_charging)
                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<CardView>(ViewIds.private_new_wallbox).hide()
                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<TextView>(ViewIds.private_charging_title).show()
                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<TextView>(ViewIds.private_charging_description).text =
                        v.getStringRes(R.string.private_charging_desc_waiting_desc)
                } else {
                    // Neither charging, waiting, nor a usable station: the same child is shown as
                    // an add-wallbox prompt.
                    v.findViewById<FrameLayout>(ViewIds.private_charge_content).showChildOnly(R.id.private_no_charging)

                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<CardView>(ViewIds.private_new_wallbox)
                        .setOnClickListener { v.bindOnboarding() }
                    // minimum height: screen height without status bar, bars and bottom inset
                    val lp = v.findViewById<LinearLayout>(ViewIds.charging_top_layout)
                        .layoutParams
                    // The minimum height subtracts the status bar, two 56 dp amounts, one 80 dp
                    // amount and the bottom inset. For example, if screenHeight() is 2000, the
                    // status bar dimension is 72, dpToPx(56) is 168, dpToPx(80) is 240 and the
                    // inset is 0, then 2000 − 72 − 168 − 168 − 240 = 1352.
                    lp.height =
                        v.hostActivity().screenHeight() - v.context.getDimensionPx(R.dimen.statusBarHeight).toInt() - v.dpToPx(56) - v
                            .dpToPx(56) - v.dpToPx(80) - v.bottomInset
                    v.findViewById<LinearLayout>(ViewIds.charging_top_layout).layoutParams = lp
                    // Despite its name, vto is the top layout view. Its observer is reached
                    // through viewTreeObserver below.
                    val vto = v.findViewById<LinearLayout>(ViewIds.charging_top_layout)
                    with(v) {
                        // If the layout already has a size, the check runs now. Otherwise it waits
                        // for the next pre-draw pass.
                        if (vto.width != 0 && vto.height != 0) {
                            val height = vto.height
                            v.findViewById<LinearLayout>(ViewIds.charging_top_layout).layoutParams =
                                v.findViewById<LinearLayout>(ViewIds.charging_top_layout).layoutParams.apply {
                                    // The height is only raised to the computed minimum, never
                                    // lowered, when the measured height is smaller.
                                    if (height < v.hostActivity()
                                            .screenHeight() - v.context.getDimensionPx(R.dimen.statusBarHeight).toInt() -
                                        v.dpToPx(56) - v.dpToPx(56) - v.dpToPx(80) -
                                        v.bottomInset
                                    ) this.height = v.hostActivity()
                                        .screenHeight() - v.context.getDimensionPx(R.dimen.statusBarHeight).toInt() - v.dpToPx(
                                        56
                                    ) - v.dpToPx(56) - v.dpToPx(
                                        80
                                    ) - v.bottomInset
                                }
                        } else {
                            // A pre-draw listener is used because the height is only known once
                            // layout has run.
                            vto.viewTreeObserver.addOnPreDrawListener(
                                object : ViewTreeObserver.OnPreDrawListener {
                                    override fun onPreDraw(): Boolean {
                                        if (vto.width != 0 || vto.height != 0) {
                                            val height = vto.height
                                            v.findViewById<LinearLayout>(ViewIds.charging_top_layout).layoutParams =
                                                v.findViewById<LinearLayout>(ViewIds.charging_top_layout).layoutParams.apply {
                                                    if (height < v.hostActivity()
                                                            .screenHeight() - v.context.getDimensionPx(R.dimen.statusBarHeight).toInt() -
                                                        v.dpToPx(56) - v.dpToPx(56) - v.dpToPx(80) -
                                                        v.bottomInset
                                                    ) this.height = v.hostActivity()
                                                        .screenHeight() - v.context.getDimensionPx(R.dimen.statusBarHeight).toInt() - v.dpToPx(
                                                        56
                                                    ) - v.dpToPx(56) - v.dpToPx(
                                                        80
                                                    ) - v.bottomInset
                                                }
                                        }
                                        // The listener removes itself after its first pass, so the
                                        // resize is attempted once per registration. The isAlive
                                        // check avoids calling an observer that is no longer
                                        // alive.
                                        if (vto.viewTreeObserver.isAlive) {
                                            vto.viewTreeObserver.removeOnPreDrawListener(this)
                                        }
                                        // Returning true lets the current frame draw.
                                        return true
                                    }
                                }
                            )
                        }
                    }
                    // Unlike the waiting panel, this panel shows the add-wallbox card, hides the
                    // title and uses the no-wallbox description.
                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<CardView>(ViewIds.private_new_wallbox).show()

                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<TextView>(ViewIds.private_charging_title).hide()
                    v.findViewById<View>(ViewIds.private_no_charging).findViewById<TextView>(ViewIds.private_charging_description).text =
                        v.getStringRes(R.string.private_charging_desc_nowallbox)
                }
            }

            else -> {}
        }
    }
    // Each pair emission updates the elapsed-time display while charging. When any other state
    // arrives, the timer views keep their last values.
    observeWhileAttached(combineLatestPair(AppHelpers.appOf(v).chargingState(), timer)) { (chargingState, index) ->
        if (index.toInt() % 30 == 0 && chargingState is ChargingState.Charging) {
            AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingHistoryRequest)
        }
        if (chargingState is ChargingState.Charging) {
            // durationParts splits the time since startOfCharging into four components, which are
            // written as plain numbers.
            val (days, hours, minutes, seconds) = durationParts(start = chargingState.startOfCharging)
            // The day row is hidden until at least one full day has elapsed.
            v.findViewById<View>(ViewIds.charging_timer).findViewById<LinearLayout>(ViewIds.timer_day_layout).setVisible(days > 0)
            v.findViewById<View>(ViewIds.charging_timer).findViewById<TextView>(ViewIds.timer_days).text = days.toString()
            v.findViewById<View>(ViewIds.charging_timer).findViewById<TextView>(ViewIds.timer_hours).text = hours.toString()
            v.findViewById<View>(ViewIds.charging_timer).findViewById<TextView>(ViewIds.timer_minutes).text = minutes.toString()
            v.findViewById<View>(ViewIds.charging_timer).findViewById<TextView>(ViewIds.timer_seconds).text = seconds.toString()
        }
    }

    // These five flows drive the shared charge_progress view through bindProgress.
    val loadingsLoading = listOf(
        AppHelpers.appOf(v).startCharging(),
        AppHelpers.appOf(v).stopStatus(),
        AppHelpers.appOf(v).privateStation(),
        AppHelpers.appOf(v).wallboxState(),
        AppHelpers.appOf(v).user()
    )
    // bindProgress receives all five flows at once for the shared charge_progress view.
    bindProgress(v.findViewById<View>(ViewIds.charge_progress), loadingsLoading)
}

/**
 * Repeats the attach-time requests and clears the refresh spinner at once, without waiting for the
 * responses.
 */
private fun resetRefresh(v: View) {
    AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingStatusRequest)
    AppHelpers.dispatchEvent(v, ChargingEvent.GetChargingHistoryRequest)
    // Clearing isRefreshing right away leaves loading feedback to the status and charge progress
    // views.
    v.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).isRefreshing = false
}
