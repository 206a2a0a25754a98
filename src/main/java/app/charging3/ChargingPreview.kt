/*
 * Opens and drives the charging preview. openChargingPreview selects a connector and a car through
 * events, then starts ChargingPreviewActivity with the station as JSON. bindChargingPreview reads
 * that JSON back and redraws the connectors, cars and start button from the latest pair of preview
 * and session states. The start button either starts charging or dispatches InitPayment, and the
 * paymentState stream then opens the payment page or reports the error. Any emission on the shared
 * events subject closes the screen.
 */
package app.charging3

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.ChargingEvent
import app.appOf
import app.base.dispatchEvent
import app.base.gson
import app.charging.ConnectorId
import app.charging.Outcome
import app.charging.SessionState
import app.charging.ValidateStationDetail
import app.charging.connectorLabel
import app.charging.getPaymentEmail
import app.charging.setPaymentEmail
import app.charging2.StartChargingData
import app.http.Result2
import app.http.combineLatestPair
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.isValidEmail
import app.http.logError
import app.http.setToolbar
import app.http.subscribeOnce
import app.http.whenAttached
import app.ui2.finishActivity
import app.ui2.getString
import app.ui2.getStringExtra
import app.ui2.openUrl
import app.ui2.prefs
import app.ui2.setVisibleIf
import app.ui2.showSnackbar
import app.ui2.textOf
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.subjects.PublishSubject
import sk.zse.drive.R
import java.net.HttpURLConnection
import ui.charging.ChargingPreviewActivity

/**
 * Holds the close signal and a plain-function entry point for callers that have no View receiver.
 */
object ChargePreviewViews {
    /** Emits once a charging has started or its payment went through: an open preview closes then. */
    val events: PublishSubject<Unit> = PublishSubject.create()

    fun openChargingPreview(view: View, connectorId: ConnectorId?, station: ValidateStationDetail?) =
        view.openChargingPreview(connectorId, station)
}

/**
 * This is the same subject as ChargePreviewViews.events, and it is bound at the end of
 * bindChargingPreview. A push to either name finishes every attached preview.
 */
val events get() = ChargePreviewViews.events

/**
 * Opens the preview of a validated station. The connector asked for (or the station's only one) is
 * selected, and the user's first car; the station travels as JSON under "CHARGING_PREVIEW".
 */
fun View.openChargingPreview(connectorId: ConnectorId?, station: ValidateStationDetail?) {
    // With no station, nothing is dispatched and no activity starts.
    if (station == null) return
    // A connector whose id matches is chosen first; otherwise only a station with exactly one
    // connector gets a default. For example, connectors [A, B] with a null id select null, while
    // [A] with any id selects A.
    dispatchEvent(ChargingEvent.SelectConnectorCharging(station.connectors.firstOrNull { it.id == connectorId } ?: station.connectors.singleOrNull()))
    // Only the first session value is used. A session that is not Logged, or a user without cars,
    // selects null.
    appOf().sessionState().subscribeOnce { session ->
        dispatchEvent(ChargingEvent.SelectCarCharging((session as? SessionState.Logged)?.user?.cars?.firstOrNull()))
    }
    context.startActivity(Intent(context, ChargingPreviewActivity::class.java).putExtra("CHARGING_PREVIEW", gson.toJson(station)))
}

fun View.showChargePreview(connectorId: ConnectorId?, data: ValidateStationDetail?) = openChargingPreview(connectorId, data)

/**
 * The preview: the station's connectors with their prices, the user's cars, and the start. A user
 * without a contract (a session with no user) gives a payment e-mail and pays first (InitPayment);
 * the payment page opens in the browser and its result comes back to TransactionResultActivity.
 */
fun View.bindChargingPreview() {
    whenAttached {
        val station = try {
            gson.fromJson(getStringExtra("CHARGING_PREVIEW"), ValidateStationDetail::class.java)
        } catch (e: Throwable) {
            null
        }
        if (station == null) {
            finishActivity()
            // Returning here means none of the streams below are bound for a preview that closes
            // at once.
            return@whenAttached
        }
        val coordinator = findViewById<CoordinatorLayout>(R.id.charging_preview_coordinator)
        val emailLayout = findViewById<TextInputLayout>(R.id.charging_preview_email_layout)
        val email = findViewById<AppCompatEditText>(R.id.charging_preview_email)

        findViewById<Toolbar>(R.id.charging_preview_toolbar).title = getString(R.string.charging_preview_title)
        setToolbar(findViewById(R.id.charging_preview_toolbar))
        findViewById<TextView>(R.id.charging_preview_station).text = station.name
        findViewById<TextView>(R.id.charging_preview_address).text = station.address.toString()
        // The saved payment e-mail fills only an empty field, so text already in the field is
        // kept.
        if (email.textOf().isEmpty()) email.setText(prefs().getPaymentEmail())

        // Every emission of either stream rebuilds both radio lists and replaces the start
        // listener. The click handlers therefore always act on the latest selection and session.
        bind(combineLatestPair(appOf().chargePreview(), appOf().sessionState())) { (preview, session) ->
            val selected = preview.selectedConnector
            val cars = (session as? SessionState.Logged)?.user?.cars.orEmpty()
            // Only NotLogged counts as having no contract. Any other session starts charging
            // directly and never shows the e-mail field.
            val withoutContract = session is SessionState.NotLogged

            findViewById<LinearLayout>(R.id.charging_preview_connectors).apply {
                // The old buttons are cleared first so that a rebuild doesn't add duplicates.
                removeAllViews()
                station.connectors.forEach { connector ->
                    addView(RadioButton(context).apply {
                        text = "${connector.type.name} #${connector.evseId.id} (${connectorLabel(connector.state)})"
                        // The check comes from the preview state, not from the tap. A click
                        // dispatches the selection, and the next emission redraws the checked
                        // button.
                        isChecked = connector.id == selected?.id
                        setOnClickListener { dispatchEvent(ChargingEvent.SelectConnectorCharging(connector)) }
                    })
                }
            }
            // Each price is shown on its own line as "name: value". With no connector selected the
            // text is empty.
            findViewById<TextView>(R.id.charging_preview_tariff).text =
                selected?.pricing?.joinToString("\n") { "${it.name}: ${it.value}" }.orEmpty()

            // The cars section is hidden when the list is empty, which includes every session that
            // is not Logged.
            findViewById<View>(R.id.charging_preview_cars_layout).setVisibleIf(cars.isNotEmpty())
            findViewById<LinearLayout>(R.id.charging_preview_cars).apply {
                removeAllViews()
                cars.forEach { car ->
                    addView(RadioButton(context).apply {
                        text = car.displayName
                        isChecked = car.id == preview.selectedCar?.id
                        setOnClickListener { dispatchEvent(ChargingEvent.SelectCarCharging(car)) }
                    })
                }
            }

            emailLayout.setVisibleIf(withoutContract)
            findViewById<TextView>(R.id.charging_preview_start_text).text =
                getString(if (withoutContract) R.string.charging_preview_pay else R.string.charging_preview_start)
            findViewById<CardView>(R.id.charging_preview_start).setOnClickListener {
                // The checks run in order: first a connector must be chosen, then users with a
                // contract start at once, and only users without one have their e-mail validated.
                when {
                    selected == null -> coordinator.showSnackbar(getString(R.string.charging_preview_no_connector))
                    // The car id may be null when no car is selected.
                    !withoutContract -> startChargingInit(StartChargingData(selected.evseId, selected.id, preview.selectedCar?.id))
                    !email.textOf().isValidEmail() -> emailLayout.error = getString(R.string.charging_preview_email_invalid)
                    else -> {
                        emailLayout.error = null
                        prefs().setPaymentEmail(email.textOf())
                        dispatchEvent(ChargingEvent.InitPayment(selected.evseId, selected.id, email.textOf()))
                    }
                }
            }
        }

        bind(appOf().paymentState()) { payment ->
            when (payment) {
                is Result2.Success -> {
                    val outcome = payment.value.data
                    // Only a payment page opens; any other answer is reported as a payment error.
                    if (outcome is Outcome.Url) {
                        // openUrl is given a lambda that shows the no-browser message.
                        context.openUrl(outcome.url) { coordinator.showSnackbar(getString(R.string.charge_no_browser_error)) }
                    } else {
                        coordinator.showSnackbar(getString(R.string.error_payment))
                    }
                }
                is Result2.Failure -> coordinator.showSnackbar(
                    if (payment.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT)) getString(R.string.station_already_charging)
                    else payment.error.logError().describeParsingError(context, getString(R.string.error_init_payment))
                )
                else -> {}
            }
            // The progress bar shows only while the payment is Pending; every other state hides
            // it.
            findViewById<View>(R.id.charging_preview_progress).setVisibleIf(payment is Result2.Pending)
        }

        // The value pushed is ignored, since each emission just closes the screen.
        bind(events) { finishActivity() }
    }
}
