/*
 * Two registration-form screens, each inflating its picker layout through bindLayout and passing a
 * setup function for the list; neither keeps state of its own.
 */
package app.ui.registration

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import pickers.setupGenderPicker
import pickers.setupVehicleTypePicker
import sk.zse.drive.R
import ui2.bindLayout

/** The gender list of the registration form. */
class GenderPickerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // View::setupGenderPicker is an extension reference, so the view bindLayout supplies
        // becomes its receiver.
        bindLayout(R.layout.gender_picker, View::setupGenderPicker)
    }
}

/** The vehicle-type list of the registration form. */
class VehicleTypePickerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.vehicle_type_picker, View::setupVehicleTypePicker)
    }
}
