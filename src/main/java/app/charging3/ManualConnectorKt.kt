package app.charging3

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.StationAction
import app.base.AppHelpers
import app.charging.ConnectorId
import app.charging.EvseConnectorId
import app.charging.EvseId
import app.http.Result2
import app.http.combineLatestPair
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.whenAttached
import app.ui2.activity
import app.ui2.argString
import app.ui2.hideKeyboard
import app.ui2.setTextValue
import app.ui2.showSnackbar
import app.ui2.stringResourceOf
import app.ui2.textChanges
import app.ui2.textOf
import app.ui2.visibleIf
import com.google.android.material.textfield.TextInputLayout
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import java.net.HttpURLConnection
import ui.charging.ManualConnectorIdActivity

/** When `true` the screen will try to auto-fill the input fields with the extras it received, if any. */
var autoFill = true

fun View.bindManualScreen() {
	val v = this
	v.whenAttached {
		v.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { v.activity.finish() }

		// If the user edits the text, remove the error message, if any.
		v.findViewById<AppCompatEditText>(ViewIds.station_id_edit).addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable) {
				v.findViewById<TextInputLayout>(ViewIds.evse_station_id_input).error = null
			}
		})

		// Same for the connector ID.
		v.findViewById<AppCompatEditText>(ViewIds.connector_id_edit)
				.apply {
					addTextChangedListener(object : TextWatcher {
						override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
						override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
						override fun afterTextChanged(s: Editable) {
							v.findViewById<TextInputLayout>(ViewIds.connector_id_input).error = null
						}
					})

					setOnEditorActionListener { _, _, _ ->
						v
								.findViewById<AppCompatEditText>(ViewIds.station_id_edit)
								.textOf()
								.takeIf { it.isNotBlank() && textOf().isNotBlank() }
								?.let { AppHelpers.dispatchEvent(v, StationAction.ValidateStation(EvseConnectorId(EvseId(it), ConnectorId(textOf())))) }
						// Returning true marks the editor action as handled.
						true
					}
				}

		// Trigger the manual charging, or show an error if either field is blank.
		v.findViewById<CardView>(ViewIds.save).setOnClickListener {
			// Each takeIf yields null when its field is blank, which falls through to the
			// snackbar.
			v
					.findViewById<AppCompatEditText>(ViewIds.station_id_edit)
					.takeIf { !it.textOf().isBlank() }
					?.let { _ -> v.findViewById<AppCompatEditText>(ViewIds.connector_id_edit) }
					?.takeIf { !it.textOf().isBlank() }
					?.let { connector ->
						v
								.findViewById<AppCompatEditText>(ViewIds.station_id_edit)
								.textOf()
								.let { AppHelpers.dispatchEvent(v, StationAction.ValidateStation(EvseConnectorId(EvseId(it), ConnectorId(connector.textOf())))) }
					} ?: v.findViewById<CoordinatorLayout>(ViewIds.manual_coordinator).showSnackbar(message = v.stringResourceOf(R.string.manual_error))
		}

		// Validate the station whenever either ID changes, then open the charging preview or show an error.
		combineLatestPair(
				v.findViewById<AppCompatEditText>(ViewIds.station_id_edit).textChanges(),
				v.findViewById<AppCompatEditText>(ViewIds.connector_id_edit).textChanges(),
		)
				.switchMap { evseConn ->
					// Validate the EVSE.
					AppHelpers.appOf(v)
							.validateStation(EvseConnectorId(EvseId(evseConn.first), ConnectorId(evseConn.second)))
							.map { evseConn to it }
				}
				.observeWhileAttached { (evseConnIds, result) ->
					when (result) {
						// Open the charging preview for the validated station. Else show an error to the user.
						is Result2.Success -> {
							// The validation is of the station and connector the fields hold.
							// switchMap drops a pending validation when either field changes.
							val connectorId = evseConnIds.second

							ChargePreviewViews.openChargingPreview(
									view = v,
									connectorId = ConnectorId(connectorId),
									station = result.value.data)

							v.hideKeyboard()
						}

						is Result2.Failure -> when {
							// 404 means the station or connector was not found, and 409 means it
							// is already charging. Any other error is logged and described, with a
							// generic validation message as the fallback.
							result.error.hasHttpCode(HttpURLConnection.HTTP_NOT_FOUND) -> v.findViewById<CoordinatorLayout>(ViewIds.manual_coordinator)
									.showSnackbar(v.stringResourceOf(R.string.station_station_connector_not_found))
							result.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT) -> v.findViewById<CoordinatorLayout>(ViewIds.manual_coordinator)
									.showSnackbar(v.stringResourceOf(R.string.station_already_charging))
							else -> v.findViewById<CoordinatorLayout>(ViewIds.manual_coordinator)
									.showSnackbar(logError(result.error).describeParsingError(v.context, v.stringResourceOf(R.string.error_validate_station)))
						}

						else -> {}
					}

					// This runs after every result, so the spinner shows only while Pending and is
					// hidden on Success or Failure.
					v.findViewById<View>(ViewIds.manual_progress).visibleIf(result is Result2.Pending)
				}

		// Apply the (optional) argument values to the edit-text widgets.
		if (autoFill) {
			// These keys must match the extras set in startManualConnectorActivity. A missing
			// extra defaults to null and leaves the field unchanged.
			v.argString("EVSA_ID", null)?.also { v.findViewById<AppCompatEditText>(ViewIds.station_id_edit).setTextValue(it) }
			v.argString("CONNECTOR_ID", null)?.also { v.findViewById<AppCompatEditText>(ViewIds.connector_id_edit).setTextValue(it) }
		}
	}
}

/**
 * @param evseId Optional EVSE identifier.
 * @param connectorId Optional connector identifier.
 */
fun Context.startManualConnectorActivity(
		evseId: EvseId?,
		connectorId: ConnectorId?,
) {
	startActivity(Intent(this, ManualConnectorIdActivity::class.java)
			.apply {
				// A null ID adds no extra, so the screen leaves that field empty instead of
				// pre-filling it.
				evseId?.also { putExtra("EVSA_ID", it.id) }
				connectorId?.also { putExtra("CONNECTOR_ID", it.id) }
			})
}
