/*
 * Applies a picker screen's result to the registration form. The binder is a function object over
 * (Empty, ActivityResult?), and handleResult switches on the request code, decodes the returned
 * extra, stores it in the matching RegistrationHelper field, then writes a label into the matching
 * form view. Results that are null or not RESULT_OK are dropped before any state changes, and
 * request codes with no branch are ignored.
 */
package app.registration

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.charging.Country
import app.charging.Car
import app.charging.ProgramType
import app.charging.ProgramDto
import app.charging.programLabel
import app.data.prefs.ActivityResult
import app.http.Empty
import app.http.fromHtmlCompat
import app.base.gson
import sk.zse.drive.R.id as ViewIds
import pickers.Gender
import pickers.VehicleType
import pickers.getGenderLabel
import pickers.getVehicleTypeLabel
import app.ui2.ViewUtils
import sk.zse.drive.R

internal class ActivityResultBinder(
  val rootView: View,
) : (Empty, ActivityResult?) -> Unit {
  override fun invoke(bind: Empty, result: ActivityResult?) = handleResult(bind, result)
}

internal fun ActivityResultBinder.handleResult(bind: Empty, result: ActivityResult?) {
  val view = rootView
  if (result == null || result.resultCode != Activity.RESULT_OK) return
  when (result.requestCode) {
    12360 -> {
      // A missing extra skips the branch. The car label falls back to an empty string when the
      // decoded car or its name is null.
      result.data?.getStringExtra("PICK_VEHICLE_KEY")?.let { vehicleStr ->
        RegistrationHelper.car = gson.fromJson(vehicleStr, Car::class.java)
        ViewUtils.setText(view.findViewById(ViewIds.registration_item_car_edittext), RegistrationHelper.car?.name ?: "")
      }
    }
    12346 -> {
      // A body that fails to parse falls back to RegistrationHelper.defaultCountry, so the address
      // country is always set once the extra arrives.
      result.data?.getStringExtra("PICK_COUNTRY_KEY")?.let { country ->
        RegistrationHelper.addressCountry = runCatching {
          gson.fromJson(country, Country::class.java)
        }.getOrDefault(RegistrationHelper.defaultCountry)
        ViewUtils.setText(view.findViewById(ViewIds.registration_item_country_edittext), RegistrationHelper.addressCountry.name)
      }
    }
    12347 -> {
      // Decodes the same way as the address branch, but fills the delivery country and its own
      // field.
      result.data?.getStringExtra("PICK_COUNTRY_KEY")?.let { country ->
        RegistrationHelper.deliveryCountry = runCatching {
          gson.fromJson(country, Country::class.java)
        }.getOrDefault(RegistrationHelper.defaultCountry)
        ViewUtils.setText(view.findViewById(ViewIds.registration_item_country_edittext_delivery), RegistrationHelper.deliveryCountry.name)
      }
    }
    12350 -> {
      // Choosing a type clears any chosen car and shows the car field only when the type is not
      // NONE, so a car picked for an earlier type does not carry over.
      result.data?.getStringExtra("PICK_VEHICLE_TYPE_KEY")?.let { carType ->
        RegistrationHelper.carType = VehicleType.valueOf(carType)
        ViewUtils.setText(view.findViewById(ViewIds.registration_item_car_type_edittext), getVehicleTypeLabel(RegistrationHelper.carType, view.context))
        ViewUtils.setVisible(view.findViewById(ViewIds.registration_item_car_textinput), RegistrationHelper.carType != VehicleType.NONE)
        RegistrationHelper.car = null
      }
    }
    12351 -> {
      // The gender label is built only for a non-null gender; otherwise the field is emptied.
      result.data?.getStringExtra("GENDER_TYPE_KEY")?.let { gender ->
        RegistrationHelper.gender = Gender.valueOf(gender)
        ViewUtils.setText(view.findViewById(ViewIds.registration_item_gender_edittext), RegistrationHelper.gender?.let { label -> getGenderLabel(label, view.context) } ?: "")
      }
    }
    1000 -> {
      result.data?.getStringExtra("SELECTED_PROGRAM")?.let { programString ->
        val connectorType = runCatching {
          gson.fromJson(programString, ProgramDto::class.java)
        }.getOrNull()?.connectorKind ?: ProgramType.AcKind
        RegistrationHelper.programType = connectorType
        // A successful pick clears both program error displays: the header error text here and the
        // input layout error below.
        ViewUtils.hide(view.findViewById<TextView>(ViewIds.registration_header_program_error))
        view.findViewById<TextView>(ViewIds.programTypeTxt).text =
          fromHtmlCompat(
            ViewUtils.getFormattedString(
              view, R.string.register_selected_program, programLabel(connectorType, view.context)
            )
          )
        view.findViewById<TextInputLayout>(ViewIds.registration_program_textinput).run {
          error = null
          isErrorEnabled = false
        }
      }
    }
  }
}
