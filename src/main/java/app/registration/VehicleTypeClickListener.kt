/*
 * Opens the vehicle type picker, passing the vehicle type currently stored in
 * RegistrationHelper.carType.
 */
package app.registration

import android.view.View
import pickers.openVehicleTypePicker

class VehicleTypeClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.openVehicleTypePicker(RegistrationHelper.carType)
    }
}
