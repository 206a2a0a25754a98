/*
 * Runs the manual add-car form. It requests connector types, rebuilds the connector checkbox list
 * on each successful connectors state, and shows an error panel with a retry action on failure.
 * The selection is held in a shared BehaviorSubject: tapping a row rewrites it, and every emission
 * re-checks all rows by comparing each row's tag with the selected ids. The add button validates
 * the manufacturer, the model and the connector selection, then either dispatches a CustomCar
 * built from the fields or marks what is missing. On the add-car result, success closes the screen
 * and failure shows a snackbar.
 */
package app.addcar

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import app.action.CarAction
import app.action.StationListAction
import app.base.appOf
import app.appOf
import app.base.dispatchEvent
import app.charging.ConnectorId
import app.charging.ConnectorType
import app.charging.CustomCar
import app.charging.Manufacturer
import app.http.Result2
import app.http.describeError
import app.http.describeErrorOrDefault
import app.http.describeParsingError
import app.http.logError
import app.http.subscribeOnce
import app.http.toggleInIterable
import app.http.updateValue
import app.http.whenAttached
import app.ui2.children
import app.ui2.closeScreen
import app.ui2.hide
import app.ui2.inflate
import app.ui2.loadImage
import app.ui2.scrollOffsetFor
import app.ui2.setHidden
import app.ui2.setResourceImage
import app.ui2.setVisible
import app.ui2.showLoading
import app.ui2.showSnackbar
import app.ui2.stringOf
import app.ui2.textOf
import app.ui2.visibleHeight
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout
import sk.zse.drive.R
import ui.car.AddCarManually
import io.reactivex.subjects.BehaviorSubject

/**
 * Sets up the complete Add Car view behavior including:
 * - Observing connector data changes
 * - Handling form field interactions
 * - Managing validation states
 * - Dispatching the manually entered car
 *
 * @param selectedConnectorTypes Holds the currently selected connector types
 */
fun View.setupAddCarView(selectedConnectorTypes: BehaviorSubject<List<ConnectorId>>) = whenAttached {
	// Close button
	findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this@setupAddCarView.closeScreen() }
	// Fetches connector types as soon as the view is attached; the retry button on the failure
	// panel dispatches this same action again.
	dispatchEvent(StationListAction.GetConnectorTypes)

	// Observe everything car related
	observe(appOf().connectorsState) {
		// Only Success counts as working, so any other state hides the scroll area and the add
		// button, while the error panel appears only for Failure.
		val isWorking = it is Result2.Success
		if (it is Result2.Success) {
			// Clearing first makes each Success emission replace the rows instead of appending
			// duplicates after a retry.
			findViewById<LinearLayout>(R.id.connectors_linear).removeAllViews()
			// Each row gets its tag, its image and its initial checkbox state from
			// inflateConnectorView before it is added.
			it.value.data!!.map { inflateConnectorView(it, selectedConnectorTypes) }.forEach { findViewById<LinearLayout>(R.id.connectors_linear).addView(it) }
		} else if (it is Result2.Failure) {
			findViewById<ImageView>(R.id.empty_screen_image).setImageResource(R.drawable.img_something_wrong)
			// The title comes from describeError and the description from describeParsingError of
			// the same error.
			findViewById<TextView>(R.id.empty_screen_title).text = it.error.logError().describeError(context)
			findViewById<TextView>(R.id.empty_screen_description).text = it.error.logError().describeParsingError(context)
			findViewById<TextView>(R.id.empty_screen_action).text = stringOf(R.string.try_again)
			findViewById<TextView>(R.id.empty_screen_action).setOnClickListener {
				dispatchEvent(StationListAction.GetConnectorTypes)
			}
		}
		// The three visibility calls run for every state, so a loading state leaves both the form
		// and the error panel hidden.
		findViewById<View>(R.id.error_layout).setVisible(it is Result2.Failure)
		findViewById<NestedScrollView>(R.id.scroll).setVisible(isWorking)
		findViewById<CardView>(R.id.add_car).setVisible(isWorking)
	}

	// Update connector checkboxes when new selection is made
	observe(selectedConnectorTypes) { selectedConnectors ->
		findViewById<LinearLayout>(R.id.connectors_linear).children.forEach { connectorView ->
			val checkBox = connectorView.findViewById<CheckBox>(R.id.connector_checkbox)
			// A row's tag holds its ConnectorId, and the row is checked when any selected id is
			// equal to it.
			checkBox.isChecked = selectedConnectors.any { connectorView.tag == it }
		}
		// Any selection change hides the connector error, even when the new selection is empty.
		findViewById<TextView>(R.id.connectors_error).hide()
	}

	// Success closes the screen. Failure shows the described error, or the generic add-car message
	// when no description is available.
	observe(appOf().addCarResult()) { state ->
		when (state) {
			is Result2.Success -> {
				this@setupAddCarView.closeScreen()
			}
			is Result2.Failure -> findViewById<CoordinatorLayout>(R.id.coordinator).showSnackbar(
					state.error.logError().describeErrorOrDefault(context, stringOf(R.string.error_add_car))
			)
			else -> Unit
		}
	}

	// The progress indicator is driven by both streams, so it covers loading the connectors as
	// well as submitting the car.
	showLoading(findViewById(R.id.add_car_progress), listOf(appOf().addCarResult(), appOf().connectorsState))

	// Add car button click handler
	findViewById<CardView>(R.id.add_car).setOnClickListener {
		// Manufacturer and model must be non-blank and at least one connector must be selected; a
		// null subject value counts as none.
		if (hasRequiredFields(selectedConnectorTypes)) {
			dispatchEvent(CarAction.AddCarManually(
					CustomCar(
							name = findViewById<AppCompatEditText>(R.id.model_edit).textOf(),
							capacity = findViewById<AppCompatEditText>(R.id.capacity_edit).textOf().toDoubleOrNull(),
							chargeSpeedAC = findViewById<AppCompatEditText>(R.id.speed_ac_edit).textOf().toDoubleOrNull(),
							chargeSpeedDC = findViewById<AppCompatEditText>(R.id.speed_dc_edit).textOf().toDoubleOrNull(),
							range = findViewById<AppCompatEditText>(R.id.range_edit).textOf().toDoubleOrNull(),
							consumption = findViewById<AppCompatEditText>(R.id.consumption_edit).textOf().toDoubleOrNull(),
							connectorTypes = selectedConnectorTypes.value?.map { ConnectorType(it, "", "", emptyList()) } ?: emptyList(),
							manufacturer = Manufacturer("", findViewById<AppCompatEditText>(R.id.manufacturer_edit).textOf(), "", true)
					)))
		} else {
			// Errors stay visible until the matching watcher below clears them, or until a
			// selection change hides the connector error.
			showValidationErrors(selectedConnectorTypes)
		}
	}
	// Editing manufacturer, model, range or consumption clears that field's error. Capacity and
	// the two speed fields get no watcher, because no error is ever set on them.
	findViewById<AppCompatEditText>(R.id.manufacturer_edit).addTextChangedListener(object : TextWatcher {
		override fun afterTextChanged(s: Editable) {
			findViewById<TextInputLayout>(R.id.manufacturer_layout).error = null
		}

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
	})
	findViewById<AppCompatEditText>(R.id.model_edit).addTextChangedListener(object : TextWatcher {
		override fun afterTextChanged(s: Editable) {
			findViewById<TextInputLayout>(R.id.model_layout).error = null
		}

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
	})
	findViewById<AppCompatEditText>(R.id.range_edit).addTextChangedListener(object : TextWatcher {
		override fun afterTextChanged(s: Editable) {
			findViewById<TextInputLayout>(R.id.range_layout).error = null
		}

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
	})
	findViewById<AppCompatEditText>(R.id.consumption_edit).addTextChangedListener(object : TextWatcher {
		override fun afterTextChanged(s: Editable) {
			findViewById<TextInputLayout>(R.id.consumption_layout).error = null
		}

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
	})
}

/**
 * Validates if all required form fields are filled:
 * - Manufacturer name is not blank
 * - Model name is not blank
 * - At least one connector is selected
 *
 * @param selectedConnectorTypes Currently selected connector types
 * @return true if all required fields are filled, false otherwise
 */
fun View.hasRequiredFields(selectedConnectorTypes: BehaviorSubject<List<ConnectorId>>) = findViewById<AppCompatEditText>(R.id.manufacturer_edit).textOf().isNotBlank() && findViewById<AppCompatEditText>(R.id.model_edit).textOf().isNotBlank() && selectedConnectorTypes.value?.isNotEmpty() == true

/**
 * Shows validation error messages for required fields:
 * - Shows error for empty manufacturer name
 * - Shows error for empty model name
 * - Shows error if no connectors are selected
 * Also handles scrolling to the first invalid field
 *
 * @param selectedConnectorTypes Currently selected connector types
 */
fun View.showValidationErrors(selectedConnectorTypes: BehaviorSubject<List<ConnectorId>>) {
	// The required-field message is set here but is never cleared in this function; clearing
	// happens only on text change.
	if (findViewById<AppCompatEditText>(R.id.manufacturer_edit).textOf().isBlank()) findViewById<TextInputLayout>(R.id.manufacturer_layout).error = this.stringOf(R.string.registration_basic_required_param)
	if (findViewById<AppCompatEditText>(R.id.model_edit).textOf().isBlank()) {
		findViewById<TextInputLayout>(R.id.model_layout).error = this.stringOf(R.string.registration_basic_required_param)
	}
	// Shows the connector error when the selection is empty or null, and hides it otherwise.
	findViewById<TextView>(R.id.connectors_error).setHidden(selectedConnectorTypes.value?.isNotEmpty() == true)

	// The branches are checked in order, so only the first invalid item gets attention. With both
	// text fields blank, manufacturer receives focus and model does not.
	when {
		findViewById<AppCompatEditText>(R.id.manufacturer_edit).textOf().isBlank() -> findViewById<AppCompatEditText>(R.id.manufacturer_edit).requestFocus()
		findViewById<AppCompatEditText>(R.id.model_edit).textOf().isBlank() -> findViewById<AppCompatEditText>(R.id.model_edit).requestFocus()
		selectedConnectorTypes.value?.isNotEmpty() != true -> findViewById<NestedScrollView>(R.id.scroll).run {
			// Scrolls to the error's y, which is relative to its parent, then shifts by an offset
			// derived from the visible height.
			scrollTo(0, this@showValidationErrors.findViewById<TextView>(R.id.connectors_error).y.toInt())
			scrollBy(0, this@showValidationErrors.visibleHeight().scrollOffsetFor())
		}
	}
}

/**
 * Inflates and configures a connector type view inside the connectors list:
 * - Sets up the connector view with provided data
 * - Handles click events for selection
 * - Manages checkbox state
 *
 * @param connectorType The connector type to display
 * @param selectedConnectors Subject holding the selected connectors
 * @return The inflated connector type view
 */
private fun View.inflateConnectorView(connectorType: ConnectorType, selectedConnectors: BehaviorSubject<List<ConnectorId>>): View {
	// Inflated against the list container but returned rather than added; the connectors observer
	// adds it.
	val connectorView = findViewById<LinearLayout>(R.id.connectors_linear).inflate(R.layout.connector_item)
	// The tag is the identity used for matching in both checkbox-sync paths.
	connectorView.tag = connectorType.id
	connectorView.findViewById<TextView>(R.id.connector_name).text = connectorType.name
	// A null scheme falls back to the placeholder; otherwise the image loads at 30 by 30.
	connectorType.scheme?.let { connectorView.findViewById<SimpleDraweeView>(R.id.scheme).loadImage(it, 30, 30) } ?: connectorView.findViewById<SimpleDraweeView>(R.id.scheme).setResourceImage(R.drawable.img_conector_placeholder)
	// Sets the initial checkbox state from the current selection once, so a rebuilt row reflects
	// choices made before the rebuild.
	selectedConnectors.subscribeOnce {
		connectorView.findViewById<CheckBox>(R.id.connector_checkbox).isChecked = it.any { connectorView.tag == it }
	}
	// The whole row is clickable. Updating the subject triggers the selection observer, which
	// re-syncs every checkbox.
	connectorView.setOnClickListener { selectedConnectors.updateValue { connectors -> connectors.toggleInIterable(connectorType.id) } }

	return connectorView
}

/**
 * Opens the AddCarManually activity from this view's context.
 */
fun View.openAddCarManually() = context.startActivity(Intent(context, AddCarManually::class.java))
