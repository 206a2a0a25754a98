/*
 * Wires the views of the start-charging flow. startChargingInit opens ChargingInitActivity with a
 * JSON StartChargingData extra, which setupChargeInitView reads back before observing the
 * start-charging state. On failure, HTTP codes map to snackbars and the pager moves to page 0.
 * Pending moves the pager to page 1. Success schedules the charging alarm, publishes to several
 * subjects and closes the screen. The validate card dispatches a StartCharging event built from
 * that same data. attachPagerAdapter installs the pager adapter, and updateLayoutHeight applies
 * the same height formula to chargingContent.
 */
package app.charging3

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.NoSwipePager
import app.action.ChargingEvent
import app.base.AppHelpers
import app.charging2.StartChargingData
import app.data.prefs.searchSubject
import app.data.prefs.tabSubject
import app.http.Result2
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import app.http.observeWhileAttached
import app.ui2.ActivityLayoutHelper
import app.ui2.ViewUtils
import app.ui2.getDimensionPx
import app.ui2.getStringExtra
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import java.net.HttpURLConnection
import ui.charging.ChargingInitActivity
import ui.station.subject

fun View.attachPagerAdapter() {
    whenAttached {
        // Each call installs a fresh ChargingPagerAdapter, replacing whatever adapter the pager
        // had.
        findViewById<NoSwipePager>(ViewIds.chargeInitPager).adapter = ChargingPagerAdapter()
    }
}

fun View.setupChargeInitView() {
    whenAttached {
        // Hands the toolbar to setToolbar first, then sets its title, so the title set here is the
        // one applied last.
        setToolbar(findViewById(ViewIds.chargeInitToolbar))
        findViewById<Toolbar>(ViewIds.chargeInitToolbar).title =
            ViewUtils.getString(this@setupChargeInitView, R.string.charging_init_title)
        findViewById<LinearLayout>(ViewIds.chargeInitContent).apply {
            layoutParams
                .apply {
                    // Content height is the screen height minus the status bar, 84 dp and the
                    // navigation bar. For example, a 2000 px screen with a 60 px status bar, 84 dp
                    // as 168 px and a 120 px navigation bar gives 1652 px.
                    height = ActivityLayoutHelper
                        .getScreenHeight(ViewUtils.getActivity(this@setupChargeInitView)) -
                            (this@setupChargeInitView.context.getDimensionPx(R.dimen.statusBarHeight).toInt() + ViewUtils.dpToPx(
                                this@setupChargeInitView,
                                84
                            ) + ViewUtils.getNavigationBarHeight(this@setupChargeInitView))
                }.also { p ->
                    layoutParams = p
                }
        }

        // Reads back the JSON that startChargingInit stored. A missing extra yields null from
        // Gson, which leads to the else branch below and closes the screen, as does a null evseId
        // or connectorId.
        AppHelpers.gson
            .fromJson(
                this@setupChargeInitView.getStringExtra("START_PREVIEW_INFO", null),
                StartChargingData::class.java,
            ).let { startData ->
                if (startData?.evseId != null && startData.connectorId != null) {
                    // scheduleChargingAlarm below is an AppCompatActivity extension, so getActivity
                    // must return an AppCompatActivity here.
                    val data = AppHelpers.appOf(this@setupChargeInitView)
                    // Everything inside runs on each emitted result, including re-installing the
                    // validate click listener. That listener therefore exists only once the state
                    // has emitted at least once.
                    observeWhileAttached(data.startChargingState()) { result ->
                        when (result) {
                            is Result2.Failure -> {
                                // Inside with, `this` is the error. The HTTP checks run in order
                                // 402, 403, 404, 422, 409, and only the first match shows its
                                // snackbar.
                                with(result.error) {
                                    when {
                                        hasHttpCode(this, HttpURLConnection.HTTP_PAYMENT_REQUIRED) -> {
                                            findViewById<CoordinatorLayout>(ViewIds.chargeInitCoordinator).apply {
                                                ViewUtils.showSnackbar(
                                                    this,
                                                    ViewUtils.getString(
                                                        this@setupChargeInitView,
                                                        R.string.station_payment_not_found
                                                    ),
                                                )
                                            }
                                        }

                                        hasHttpCode(this, HttpURLConnection.HTTP_FORBIDDEN) -> {
                                            findViewById<CoordinatorLayout>(ViewIds.chargeInitCoordinator).apply {
                                                ViewUtils.showSnackbar(
                                                    this,
                                                    ViewUtils.getString(
                                                        this@setupChargeInitView,
                                                        R.string.station_you_already_charging
                                                    ),
                                                )
                                            }
                                        }

                                        hasHttpCode(this, HttpURLConnection.HTTP_NOT_FOUND) -> {
                                            findViewById<CoordinatorLayout>(ViewIds.chargeInitCoordinator).apply {
                                                ViewUtils.showSnackbar(
                                                    this,
                                                    ViewUtils.getString(
                                                        this@setupChargeInitView,
                                                        R.string.station_connector_not_found
                                                    ),
                                                )
                                            }
                                        }

                                        // 422 has no HttpURLConnection constant, so it is written
                                        // as a literal; it maps to the connector-not-connected
                                        // message.
                                        hasHttpCode(this, 422) -> {
                                            findViewById<CoordinatorLayout>(ViewIds.chargeInitCoordinator).apply {
                                                ViewUtils.showSnackbar(
                                                    this,
                                                    ViewUtils.getString(
                                                        this@setupChargeInitView,
                                                        R.string.station_connector_not_connected
                                                    ),
                                                )
                                            }
                                        }

                                        hasHttpCode(this, HttpURLConnection.HTTP_CONFLICT) -> {
                                            findViewById<CoordinatorLayout>(ViewIds.chargeInitCoordinator).apply {
                                                ViewUtils.showSnackbar(
                                                    this,
                                                    ViewUtils.getString(
                                                        this@setupChargeInitView,
                                                        R.string.station_already_charging
                                                    ),
                                                )
                                            }
                                        }

                                        else -> {
                                            findViewById<CoordinatorLayout>(ViewIds.chargeInitCoordinator).apply {
                                                // Unmatched errors are logged and then turned into a
                                                // message by describeParsingError, with
                                                // error_start_charging as the fallback text.
                                                ViewUtils.showSnackbar(
                                                    this,
                                                    this@with.logError()
                                                        .describeParsingError(
                                                            this@setupChargeInitView.context,
                                                            ViewUtils.getString(
                                                                this@setupChargeInitView,
                                                                R.string.error_start_charging
                                                            )
                                                        ),
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            is Result2.Success -> {
                                ViewUtils.getActivity(this@setupChargeInitView).apply {
                                    // The data!! assertion throws if a success carries no data.
                                    // dateTime and notificationDelay become startTime and
                                    // delaySeconds, so a null in either leaves the alarm
                                    // unscheduled.
                                    result.value.data!!.run {
                                        scheduleChargingAlarm(
                                            dateTime,
                                            notificationDelay
                                        )
                                    }
                                }
                                // Publishes 2 to tabSubject and notifies the other subjects and
                                // events before closing this screen.
                                tabSubject.publish(2)
                                subject.publish(Unit)
                                events.publish(Unit)
                                searchSubject.publish(Unit)
                                ViewUtils.closeScreen(this@setupChargeInitView)
                            }

                            else -> {
                            }
                        }
                        // Failure returns the pager to page 0 and Pending moves it to page 1.
                        // Success and any other result leave the page as it is.
                        if (result is Result2.Failure)
                            ViewUtils.getActivity(this@setupChargeInitView).findViewById<NoSwipePager>(ViewIds.chargeInitPager).setCurrentItem(0, true)
                        else if (result is Result2.Pending)
                            ViewUtils.getActivity(this@setupChargeInitView).findViewById<NoSwipePager>(ViewIds.chargeInitPager).setCurrentItem(1, true)

                        findViewById<CardView>(ViewIds.chargeValidate).apply {
                            setOnClickListener {
                                // Sends the evse id, connector id and car id from the parsed start
                                // data. Because this listener is replaced on every result, only
                                // the latest one fires.
                                AppHelpers.dispatchEvent(
                                    this@setupChargeInitView,
                                    ChargingEvent.StartCharging(
                                        startData.evseId,
                                        startData.connectorId,
                                        carId = startData.carId,
                                    ),
                                )
                                subject.publish(Unit)
                            }
                        }
                    }
                } else {
                    // Without both evseId and connectorId there is nothing to start, so the screen
                    // closes immediately.
                    ViewUtils.closeScreen(this@setupChargeInitView)
                }
            }
    }
}

fun View.updateLayoutHeight() {
    whenAttached {
        findViewById<LinearLayout>(ViewIds.chargingContent).apply {
            layoutParams
                .apply {
                    // Same formula as setupChargeInitView, applied to chargingContent: screen
                    // height minus status bar, 84 dp and navigation bar.
                    height = ActivityLayoutHelper
                        .getScreenHeight(ViewUtils.getActivity(this@updateLayoutHeight)) -
                            (this@updateLayoutHeight.context.getDimensionPx(R.dimen.statusBarHeight).toInt() + ViewUtils.dpToPx(
                                this@updateLayoutHeight,
                                84
                            ) + ViewUtils.getNavigationBarHeight(this@updateLayoutHeight))
                }.also { p ->
                    layoutParams = p
                }
        }
    }
}

fun View.startChargingInit(transactionData: StartChargingData) {
    context.startActivity(
        Intent(context, ChargingInitActivity::class.java).apply {
            // Stores the data as JSON under "START_PREVIEW_INFO", the key setupChargeInitView
            // reads back. Renaming one side without the other makes that screen close at once.
            putExtra(
                "START_PREVIEW_INFO",
                AppHelpers.gson.toJson(transactionData),
            )
        },
    )
}
