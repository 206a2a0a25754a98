/*
 * Binds the charging screen once its view is attached, turning charging state, a timer, charging
 * status, station validation and stop results into view changes and dispatched events. Its layout
 * has two modes. A running public charging shows the charging card with the cable animation and
 * connector details. Any other state shows the preview, where a station id can be typed into a
 * dialog or scanned. One validate-station view is inflated per call and shared by every dialog
 * opened from the preview. Heights are computed as screen height minus fixed dp chrome, once right
 * away and again from a pre-draw listener when the layout has no size yet.
 */
@file:JvmName("ChargingPanel")

package app.charging2

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout
import app.action.ChargingEvent
import app.action.StationAction
import app.base.dispatchEvent
import app.base.state
import app.charging.ChargingState
import app.charging.EvseConnectorId as EvseConID
import app.charging.EvseId as EvseID
import app.charging.ProviderType
import app.charging.SessionState
import app.charging3.cancelChargingAlarm
import app.charging3.durationParts
import app.charging3.openChargingPreview
import app.charging3.scheduleChargingAlarm
import app.charging3.showChargeableDialog
import app.charging3.showRoamingDialog
import app.charging3.startChargingService
import app.charging3.stopChargingService
import app.charging3.timer
import app.history.decimalFormat
import app.http.Result2
import app.http.combineLatestPair
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.whenAttached
import photo.openScanner
import app.ui2.animateTranslationY
import app.ui2.bindProgress
import app.ui2.createAlertDialog
import app.ui2.dpToPx
import app.ui2.getDimensionPx
import app.ui2.getNotificationManager
import app.ui2.hide
import app.ui2.hostActivity
import app.ui2.invisible
import app.ui2.loadImage
import app.ui2.navigationBarHeight
import app.ui2.resString
import app.ui2.screenHeight
import app.ui2.setResourceImage
import app.ui2.setTextString
import app.ui2.show
import app.ui2.showSnackbar
import app.ui2.textChanges
import app.ui2.textString
import app.ui2.visible
import sk.zse.drive.R
import java.net.HttpURLConnection

/**
 * Every binding and listener is installed inside whenAttached. Calling this again inflates a new
 * dialog view and adds another full set of bindings.
 */
fun View.chargePublic() {
    // Charging panel bindings (validate station, running charging, timer, layout fitting)
    whenAttached {
        // Inflated once with no parent and reused by every dialog the charge_validate card opens.
        // Its text is cleared before each dialog is shown rather than inflating a new view.
        val validateStationView = View.inflate(context, R.layout.validate_station_dialog, null)
        // clear the input error as soon as the station id is edited
        validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable) {
                    // Both the message and error mode are cleared on any edit. The blank-id check
                    // on the positive button sets a new message on the next failed attempt.
                    validateStationView.findViewById<TextInputLayout>(R.id.tilEvseId).error = null
                    validateStationView.findViewById<TextInputLayout>(R.id.tilEvseId).isErrorEnabled = false
                }

                // Only afterTextChanged does work. The other two callbacks are required by
                // TextWatcher.
                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        // The spinner is cleared right after dispatching, so the swipe indicator does not follow
        // the history request.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            dispatchEvent(ChargingEvent.GetChargingHistoryRequest)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        // The history refresh fires only when the tick is a multiple of 30 and a non-private
        // charging is running. Ticks 30 and 60 dispatch and tick 31 does not. A private charging
        // never refreshes here, although its timer views are still updated below.
        bind(combineLatestPair(state.chargingState(), timer)) { (chargingState, tick) ->
            // refresh a running public charging every 30 ticks
            if (tick.toInt() % 30 == 0 && chargingState is ChargingState.Charging && !chargingState.isPrivate) {
                dispatchEvent(ChargingEvent.GetChargingHistoryRequest)
            }
            if (chargingState is ChargingState.Charging) {
                // The four parts are used as days, hours, minutes and seconds. With parts (0, 2,
                // 5, 9) the day row is hidden and the views show 2, 5 and 9. Values are not
                // zero-padded, so five minutes shows as "5".
                val parts = durationParts(start = chargingState.startOfCharging)
                val timerView = findViewById<View>(R.id.incChargingTimer)
                timerView.findViewById<LinearLayout>(R.id.timer_day_layout).visible(parts.first > 0)
                timerView.findViewById<TextView>(R.id.tvDays).text = parts.first.toString()
                timerView.findViewById<TextView>(R.id.tvHours).text = parts.second.toString()
                timerView.findViewById<TextView>(R.id.tvMinutes).text = parts.third.toString()
                timerView.findViewById<TextView>(R.id.tvSeconds).text = parts.fourth.toString()
            }
        }

        // A Success must carry data, because the !! throws on null. The alarm is scheduled again
        // with each Success, from the charging start time and the notification delay.
        bind(state.chargingStatus()) { maybeStatus ->
            when (maybeStatus) {
                is Result2.Success -> {
                    hostActivity().scheduleChargingAlarm(
                        maybeStatus.value.data!!.charging.startOfCharging,
                        maybeStatus.value.data!!.notificationDelay,
                    )
                }

                is Result2.Failure -> if (!maybeStatus.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND)) {
                    // Reached for every status failure except HTTP 404, which produces no message.
                    // Other errors are logged and described, falling back to the generic
                    // charging-status text.
                    findViewById<CoordinatorLayout>(R.id.charge_coordinator).showSnackbar(
                        maybeStatus.error.logError()
                            .describeParsingError(context, resString(R.string.error_charging_status))
                    )
                }

                else -> {}
            }
            // Runs after the when for every value. The progress bar is visible only while the
            // status is Pending.
            findViewById<ProgressBar>(R.id.status_progress).visible(maybeStatus is Result2.Pending)
        }

        // Each edit maps the text to the validation stream for that id. With switchMap only the
        // stream for the latest text is followed, so a result for an earlier text stops arriving
        // once the text changes.
        val validateEvseId = validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext).textChanges()
            .switchMap { state.validateStation(EvseConID(evseID = EvseID(it))) }
        bind(validateEvseId) { evseValid ->
            when (evseValid) {
                is Result2.Success -> {
                    // A Success must carry data here too. Roaming is checked first, so a roaming
                    // station shows the roaming dialog even when canUserCharge is false. Only a
                    // non-roaming station the user can charge opens the preview.
                    val evse = evseValid.value.data!!
                    when {
                        evse.contractor == ProviderType.ROAMING -> showRoamingDialog()
                        !evse.canUserCharge -> showChargeableDialog()
                        else -> openChargingPreview(null, evse)
                    }
                }
                is Result2.Failure -> {
                    when {
                        // HTTP 404 means the connector was not found and HTTP 409 means the
                        // station is already charging. Any other failure is logged and shown with
                        // the validate-station fallback text.
                        evseValid.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND) -> {
                            findViewById<CoordinatorLayout>(R.id.charge_coordinator)
                                .showSnackbar(resString(R.string.station_station_connector_not_found))
                        }
                        evseValid.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT) -> {
                            findViewById<CoordinatorLayout>(R.id.charge_coordinator)
                                .showSnackbar(resString(R.string.station_already_charging))
                        }
                        else -> {
                            findViewById<CoordinatorLayout>(R.id.charge_coordinator)
                                .showSnackbar(
                                    evseValid.error.logError()
                                        .describeParsingError(context, resString(R.string.error_validate_station))
                                )
                        }
                    }
                }
                else -> {}
            }
        }

        // Only failures are handled here, and Success and Pending are ignored. The progress for
        // this stream is handled by the bindProgress call at the end.
        bind(state.stopStatus()) {
            when (it) {
                is Result2.Failure -> when {
                    // Each status code maps to its own outcome. HTTP 402 shows the missing-payment
                    // message. HTTP 403 shows nothing and instead refreshes the charging history.
                    // HTTP 404 shows connector not found.
                    it.error.hasHttpCode(HttpURLConnection.HTTP_PAYMENT_REQUIRED) -> {
                        findViewById<CoordinatorLayout>(R.id.charge_coordinator).showSnackbar(resString(R.string.station_payment_not_found))
                    }

                    it.error.hasHttpCode(HttpURLConnection.HTTP_FORBIDDEN) -> {
                        dispatchEvent(ChargingEvent.GetChargingHistoryRequest)
                    }

                    it.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND) -> {
                        findViewById<CoordinatorLayout>(R.id.charge_coordinator).showSnackbar(resString(R.string.station_connector_not_found))
                    }

                    else -> findViewById<CoordinatorLayout>(R.id.charge_coordinator).showSnackbar(
                        it.error.logError().describeParsingError(context, context.getString(R.string.error_stop_charging))
                    )
                }

                else -> {}
            }
        }

        // Only the Logged and NotLogged session states update the views. Any other session state
        // leaves both panels as they were.
        bind(combineLatestPair(state.sessionState(), state.chargingState())) { (sessionState, chargingState) ->
            // visibility of the running charging and the charging preview
            when (sessionState) {
                is SessionState.Logged, is SessionState.NotLogged -> {
                    // A private charging falls into the else branch together with no charging.
                    // That branch cancels the alarm and the service and shows the preview.
                    if (chargingState is ChargingState.Charging && !chargingState.isPrivate) {
                        findViewById<View>(R.id.public_no_charging).hide()
                        findViewById<View>(R.id.charging_charging).show()
                        // the running charging takes the height it needs, not the one the idle branch fitted
                        findViewById<LinearLayout>(R.id.charging_top_layout).layoutParams =
                            findViewById<LinearLayout>(R.id.charging_top_layout).layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                        // The power row is shown only when chargedWattHours is non-null and
                        // non-zero. For the label, 12500 Wh becomes 12.5 before decimalFormat and
                        // the kWh suffix are applied. A null value is written as 0 into the hidden
                        // row.
                        findViewById<LinearLayout>(R.id.charge_charged_power)
                            .visible(chargingState.chargedWattHours?.takeIf { it != 0L } != null)
                        findViewById<TextView>(R.id.tvCreditValue).text =
                            "${decimalFormat.format((chargingState.chargedWattHours ?: 0L) / 1000.0)} ${resString(R.string.kWh)}"
                        // This runs on every emission of the pair. The service start, the cable
                        // slide and the click listener are therefore applied again each time.
                        findViewById<View>(R.id.charging_charging).runningCharging(chargingState)
                    } else {
                        // This teardown also runs on every non-charging emission, including
                        // repeats. It cancels every notification of the host activity, not only
                        // the charging one.
                        context.cancelChargingAlarm()
                        context.stopChargingService()
                        hostActivity().getNotificationManager().cancelAll()

                        findViewById<View>(R.id.charging_charging).hide()
                        // The preview is kept out of sight until the top layout has a size and has
                        // been fitted. It is shown again right after fitStatusLayout.
                        findViewById<View>(R.id.public_no_charging).invisible()
                        findViewById<LinearLayout>(R.id.preview).requestFocus()
                        // manually resize layout to fit the remaining space
                        findViewById<LinearLayout>(R.id.charging_top_layout).also { llPreview ->
                            val layoutParams = findViewById<LinearLayout>(R.id.charging_top_layout).layoutParams
                            // The available height is the screen minus the status bar, two 56 dp
                            // bars, a 144 dp block and the navigation bar. On a 2000 px screen
                            // with a 50 px status bar, dp values of 112, 112 and 288 px, and a 96
                            // px navigation bar, the height is 2000 - 658 = 1342.
                            layoutParams.height = hostActivity().screenHeight() -
                                    (context.getDimensionPx(R.dimen.statusBarHeight).toInt() +
                                            dpToPx(56) +
                                            dpToPx(56) +
                                            dpToPx(144) +
                                            navigationBarHeight()
                                            )
                            llPreview.layoutParams = layoutParams
                        }
                        // fit again once the layout has a size, then show the preview
                        val topLayout = findViewById<LinearLayout>(R.id.charging_top_layout)
                        // The immediate path needs both width and height to be non-zero. The
                        // listener path accepts either one being non-zero. The listener removes
                        // itself after its first pre-draw even if both are still zero, and the
                        // preview then stays unshown.
                        if (topLayout.width != 0 && topLayout.height != 0) {
                            // The measured height decides whether fitStatusLayout sets the
                            // available height again. The layout params set just above take effect
                            // only on the next layout pass.
                            fitStatusLayout(topLayout.height)
                            findViewById<View>(R.id.public_no_charging).show()
                        } else {
                            topLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                                override fun onPreDraw(): Boolean {
                                    if (topLayout.width != 0 || topLayout.height != 0) {
                                        fitStatusLayout(topLayout.height)
                                        findViewById<View>(R.id.public_no_charging).show()
                                    }
                                    // Removing the listener only while the observer is alive
                                    // avoids calling into a dead observer. Returning true lets
                                    // that frame draw.
                                    if (topLayout.viewTreeObserver.isAlive) {
                                        topLayout.viewTreeObserver.removeOnPreDrawListener(this)
                                    }
                                    return true
                                }
                            })
                        }
                        // These click listeners replace any set by an earlier emission, so only
                        // one handler per card is active.
                        val preview = findViewById<View>(R.id.public_no_charging)
                        // add charge by station id
                        preview.findViewById<CardView>(R.id.charge_validate).setOnClickListener {
                            // Clearing the text fires afterTextChanged, which removes any error
                            // left from the last dialog. The shared tilEvseId is then detached
                            // from its old parent, because a view that still has a parent cannot
                            // be added to another one.
                            validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext).setTextString("")
                            (validateStationView.findViewById<TextInputLayout>(R.id.tilEvseId).parent as ViewGroup?)?.removeAllViews()
                            val dialog =
                                preview.context.createAlertDialog(
                                    title = preview.resString(R.string.charging_add_evseId),
                                    view = validateStationView,
                                    positiveText = preview.resString(R.string.charge_no_charging_validate),
                                    negativeText = preview.resString(R.string.cancel),
                                    showButtons = true,
                                    onDismiss = { },
                                    onShow = {
                                        validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext).requestFocus()
                                    })
                            // Replacing the positive button's listener stops AlertDialog's
                            // automatic dismiss. A blank or whitespace-only id sets the error and
                            // keeps the dialog open. Only a non-blank id reaches the explicit
                            // dismiss.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                                when {
                                    validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext).textString().isBlank() -> {
                                        validateStationView.findViewById<TextInputLayout>(R.id.tilEvseId).error =
                                            preview.resString(R.string.charge_no_evse_empty)
                                    }
                                    else -> {
                                        // The untrimmed text is sent, so " 12 " passes the blank
                                        // check and is dispatched with its spaces. The result
                                        // comes back through the validateEvseId binding.
                                        preview.dispatchEvent(
                                            StationAction.ValidateStation(
                                                EvseConID(
                                                    evseID = EvseID(
                                                        validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext).textString()
                                                    )
                                                )
                                            )
                                        )
                                        dialog.dismiss()
                                    }
                                }
                            }
                        }
                        // The scanner offers a second route to a station id besides the typed
                        // dialog.
                        preview.findViewById<CardView>(R.id.charge_scan).setOnClickListener { openScanner(preview) }
                        // Stops the cable and pulse animations on the hidden charging card so they
                        // do not keep running behind the preview.
                        findViewById<View>(R.id.charging_charging).resetChargeImage()
                    }
                }
                else -> {}
            }
        }

        // This is a separate validation chain from validateEvseId. startWith("") gives it a value
        // before any typing, so the progress view has an initial stream for both sources.
        bindProgress(
            findViewById<View>(R.id.charge_progress),
            listOf(
                state.stopStatus(),
                validateStationView.findViewById<AppCompatEditText>(R.id.station_id_edittext).textChanges()
                    .startWith("")
                    .switchMap { state.validateStation(EvseConID(evseID = EvseID(it))) }
            )
        )
    }
}

/**
 * Resets both kinds of animation used by runningCharging. animate().cancel() stops the cable
 * slide, and a cancelled ViewPropertyAnimator does not run its withEndAction, so the pulse is not
 * started. clearAnimation stops the ScaleAnimation pulse.
 */
fun View.resetChargeImage() {
    findViewById<ImageView>(R.id.charge_cable).translationY = 0f
    findViewById<ImageView>(R.id.charge_cable).animate().cancel()
    findViewById<ImageView>(R.id.charge_cable).clearAnimation()

    findViewById<FrameLayout>(R.id.charge_image_background).animate().cancel()
    findViewById<FrameLayout>(R.id.charge_image_background).clearAnimation()
    findViewById<FrameLayout>(R.id.charge_image_background).hide()
}

/**
 * Slides the cable down 20 dp over one second and then starts the endless pulse. It fits the
 * card's height, fills in the connector and station details, and wires the stop button.
 */
fun View.runningCharging(chargingState: ChargingState.Charging) {
    startChargingService(chargingState)
    findViewById<ImageView>(R.id.charge_cable).animateTranslationY(dpToPx(20), 1000L)
        .withEndAction {
            startCableAnimation()
        }
    // The first call fits at once. The block below fits again once the layout has a measured size.
    fitChargingLayout()
    // fit again once the layout has a size
    val chargingLayout = findViewById<LinearLayout>(R.id.charge_charging_layout)
    if (chargingLayout.width != 0 && chargingLayout.height != 0) {
        fitChargingLayout()
    } else {
        chargingLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (chargingLayout.width != 0 || chargingLayout.height != 0) {
                    fitChargingLayout()
                }
                if (chargingLayout.viewTreeObserver.isAlive) {
                    chargingLayout.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
    }
    // The connector row is visible only when a connector exists. Without one, the header, id and
    // scheme keep whatever they showed before.
    findViewById<LinearLayout>(R.id.charge_connector).visible(chargingState.connector != null)
    chargingState.connector?.let { connector ->
        connector.type.scheme?.let {
            // A scheme URL is loaded at 30 by 30. A null scheme falls back to the placeholder
            // drawable.
            findViewById<SimpleDraweeView>(R.id.connector_scheme).loadImage(it, 30, 30)
        } ?: findViewById<SimpleDraweeView>(R.id.connector_scheme).setResourceImage(R.drawable.img_conector_placeholder)
        findViewById<TextView>(R.id.tvHeader).text = connector.type.name
        findViewById<TextView>(R.id.tvId).text = "#" + connector.evseId.id
    }
    findViewById<TextView>(R.id.tvName).text = chargingState.station.name
    findViewById<TextView>(R.id.tvAddress).text = chargingState.station.address.toString()
    findViewById<CardView>(R.id.charge_stop_charging).setOnClickListener {
        // The connector and car ids are passed as null when the charging has no connector or car.
        dispatchEvent(ChargingEvent.StopCharging(chargingState.evseId, chargingState.connector?.id, chargingState.car?.id))
    }
}

/**
 * The height is always set to the screen minus the status bar, 134, 56 and 162 dp, and the
 * navigation bar. Unlike fitStatusLayout, the measured height is not compared first.
 */
private fun View.fitChargingLayout() {
    findViewById<LinearLayout>(R.id.charge_charging_layout).also { llDetailCharging ->
        val layoutParams = findViewById<LinearLayout>(R.id.charge_charging_layout).layoutParams
        layoutParams.height = hostActivity().screenHeight() -
                (context.getDimensionPx(R.dimen.statusBarHeight).toInt() +
                        dpToPx(134) +
                        dpToPx(56) +
                        dpToPx(162) +
                        navigationBarHeight()
                        )
        llDetailCharging.layoutParams = layoutParams
    }
}

/**
 * X stays at 1 while Y grows from 0 to 1. The pivot values are absolute pixels, so the growth is
 * anchored 90 dp down from the view's top. Each cycle lasts 2000 ms and restarts forever with
 * linear timing.
 */
private fun View.startCableAnimation() {
    val animation = ScaleAnimation(
        1f,
        1f,
        0f,
        1f,
        1f,
        dpToPx(90).toFloat()
    )
    animation.repeatMode = Animation.RESTART
    animation.duration = 2000
    animation.interpolator = LinearInterpolator()
    animation.repeatCount = Animation.INFINITE
    findViewById<FrameLayout>(R.id.charge_image_background).startAnimation(animation)
    findViewById<FrameLayout>(R.id.charge_image_background).show()
}

/**
 * The height is raised to the available space only when the measured height is below it. With 1342
 * px available, a height of 900 becomes 1342, while 1500 leaves the params unchanged. The params
 * are reassigned in both cases, which requests a new layout.
 */
private fun View.fitStatusLayout(height: Int) {
    // shrink the layout to the remaining space when it is smaller than that space
    findViewById<LinearLayout>(R.id.charging_top_layout).also { llPreview ->
        val layoutParams = findViewById<LinearLayout>(R.id.charging_top_layout).layoutParams
        if (height < hostActivity().screenHeight() -
            (context.getDimensionPx(R.dimen.statusBarHeight).toInt() +
                    dpToPx(56) +
                    dpToPx(56) +
                    dpToPx(144) +
                    navigationBarHeight()
                    )
        ) {
            layoutParams.height = hostActivity().screenHeight() -
                    (context.getDimensionPx(R.dimen.statusBarHeight).toInt() +
                            dpToPx(56) +
                            dpToPx(56) +
                            dpToPx(144) +
                            navigationBarHeight()
                            )
        }
        llPreview.layoutParams = layoutParams
    }
}
