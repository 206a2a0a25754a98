/*
 * Shows the outcome of a charging start on a result screen. startResultActivity stores a success
 * flag and a StartChargingData, serialized to JSON, as intent extras. bindTransactionResult reads
 * them back once the view is attached, so both functions must use the same extra keys. The screen
 * counts as a success only when the flag is set and both the EVSE and connector ids are present.
 * On success the button restarts charging with the stored data; otherwise it starts a payment for
 * the preview's selected connector, and the result of that payment arrives through the observed
 * payment state.
 */
package app.charging2

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.ChargingEvent
import app.base.state
import app.base.dispatchEvent
import app.base.gson
import app.charging.CarId
import app.charging.ConnectorId
import app.charging.EvseId
import app.charging.Outcome
import app.charging.getPaymentEmail
import app.charging3.ChargePreviewViews
import app.charging3.startChargingInit
import app.data.prefs.tabSubject
import app.http.Result2
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.subscribeOnce
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.ui.charging.TransactionResultActivity
import app.ui2.activity
import app.ui2.booleanExtra
import app.ui2.finishActivity
import app.ui2.getString
import app.ui2.openUrl
import app.ui2.prefs
import app.ui2.showSnackbar
import app.ui2.stringExtra
import sk.zse.drive.R
import java.net.HttpURLConnection
import ui.station.subject

/**
 * The car id travels inside the JSON payload alongside the EVSE and connector ids.
 */
fun Context.startResultActivity(result: Boolean, evseId: EvseId?, connectorId: ConnectorId?, carId: CarId?) {
    val intent = Intent(this, TransactionResultActivity::class.java)
    intent.putExtra("TRANSACTION_RESULT", result)
    intent.putExtra("TRANSACTION_RESULT_DATA", gson.toJson(StartChargingData(evseId, connectorId, carId)))
    startActivity(intent)
}

fun View.bindTransactionResult() {
    whenAttached {
        val data = gson.fromJson(stringExtra("TRANSACTION_RESULT_DATA"), StartChargingData::class.java)
        // Example: if the flag is true but connectorId is null, result is false and the
        // unsuccessful texts and image are shown.
        val result = booleanExtra("TRANSACTION_RESULT", false) && (data.connectorId != null) && (data.evseId != null)

        // Only on success are the shared subjects notified and tab index 2 is pushed to
        // tabSubject.
        if (result) {
            subject.onNext(Unit)
            ChargePreviewViews.events.onNext(Unit)
            tabSubject.onNext(2)
        }

        // The lambda runs again for every emitted payment state, so snackbars and button
        // clickability follow the latest state.
        bind(state.paymentState()) { paymentState ->
            when(paymentState) {
                is Result2.Success -> {
                    val data = paymentState.value.data
                    // A Url outcome opens the browser; any other successful outcome is reported as
                    // error_payment.
                    if (data is Outcome.Url) {
                        // The trailing callback shows charge_no_browser_error in the coordinator
                        // when openUrl invokes it.
                        activity().openUrl(data.url) {
                            findViewById<CoordinatorLayout>(ViewIds.transaction_coordinator)
                                .showSnackbar(getString(R.string.charge_no_browser_error))
                        }
                    } else {
                        findViewById<CoordinatorLayout>(ViewIds.transaction_coordinator).showSnackbar(getString(R.string.error_payment))
                    }
                }
                is Result2.Failure -> if (paymentState.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT)) {
                    findViewById<CoordinatorLayout>(ViewIds.transaction_coordinator).showSnackbar(paymentState.error.describeParsingError(context, getString(R.string.station_already_charging)))
                } else {
                    findViewById<CoordinatorLayout>(ViewIds.transaction_coordinator).showSnackbar(paymentState.error.logError().describeParsingError(context, getString(R.string.error_init_payment)))
                }
                else -> {}
            }
            // The button is not clickable while a payment is pending, which keeps repeated taps
            // from dispatching another InitPayment.
            findViewById<CardView>(ViewIds.transaction_button).isClickable = paymentState !is Result2.Pending
        }
        // The title, message, button text and image each pick their success or unsuccessful
        // resource from the same result flag.
        findViewById<TextView>(ViewIds.transaction_title).text = getString(if (result) R.string.transaction_result_success_title else R.string.transaction_result_unsuccess_title)
        findViewById<TextView>(ViewIds.transaction_message).text = getString(if (result) R.string.transaction_result_success_message else R.string.transaction_result_unsuccess_message)
        findViewById<TextView>(ViewIds.transaction_button_text).text = getString(if (result) R.string.transaction_result_success_button else R.string.transaction_result_unsuccess_button)
        findViewById<ImageView>(ViewIds.transaction_image).setImageResource(if (result) R.drawable.ic_success_transaction else R.drawable.ic_unsuccessful_transaction)
        findViewById<CardView>(ViewIds.transaction_button).setOnClickListener {
            // subscribeOnce takes a single chargePreview value per tap.
            state.chargePreview().subscribeOnce { preview ->
                if (result) {
                    // The data is the StartChargingData read from the intent, and the activity
                    // closes once charging is initialised.
                    startChargingInit(data)
                    finishActivity()
                } else {
                    // If no connector is selected, the tap does nothing.
                    preview.selectedConnector?.let { connector ->
                        dispatchEvent(ChargingEvent.InitPayment(connector.evseId, connector.id, prefs().getPaymentEmail()))
                    }
                }
            }
        }
    }
}
