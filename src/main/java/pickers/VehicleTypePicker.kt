/*
 * Wires up the vehicle type picker screen. openVehicleTypePicker starts the picker activity with
 * the current type's name under "SELECTED_VEHICLE_TYPE". setupVehicleTypePicker turns that name
 * back into a VehicleType and lists all four types, checking the match. A row tap sets an OK
 * result carrying the chosen name under "PICK_VEHICLE_TYPE_KEY" and finishes the activity. Unlike
 * the gender picker, a selection is always present: the opener requires a non-null value and setup
 * falls back to NONE.
 */
package pickers

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import common.RecyclerListView
import app.ui2.finishActivity
import app.ui2.getStringResource
import extensions.requireActivity
import app.ui2.resultOK
import app.ui2.setVisible
import app.ui2.stringExtra
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import app.http.ListItem
import app.http.setToolbar
import app.http.showAs
import app.http.whenAttached

fun View.setupVehicleTypePicker() {
    whenAttached {
        setToolbar(findViewById<Toolbar>(ViewIds.vehicle_type_toolbar)).let {
            findViewById<Toolbar>(ViewIds.vehicle_type_toolbar).title =
                context.getStringResource(R.string.vehicle_type_title)
        }

        // With no extra, the fallback makes the NONE row the checked one; a name that matches no
        // constant still makes valueOf throw IllegalArgumentException.
        val selectedVehicleType = this@setupVehicleTypePicker.stringExtra("SELECTED_VEHICLE_TYPE")
            .let { VehicleType.valueOf(it ?: VehicleType.NONE.name) }

        findViewById<RecyclerListView>(ViewIds.vehicle_type_list)
            .setItems(VehicleType.values().map { vehicleType ->
                buildVehicleTypeItem(vehicleType, vehicleType == selectedVehicleType)
            })
    }
}

/**
 * Each row binds its label and check mark, and its click handler captures this row's vehicleType.
 */
private fun buildVehicleTypeItem(vehicleType: VehicleType, selected: Boolean): ListItem =
    R.layout.vehicle_type_item.showAs {

        findViewById<TextView>(ViewIds.vehicle_type_title).text = vehicleType.getVehicleTypeLabel(context)
        findViewById<ImageView>(ViewIds.vehicle_type_check).setVisible(selected)

        setOnClickListener {
            resultOK {
                this.putExtra("PICK_VEHICLE_TYPE_KEY", vehicleType.name)
            }
            finishActivity()
        }
    }

/**
 * The when is exhaustive, so a new VehicleType constant will not compile until it gets a label
 * string.
 */
fun VehicleType.getVehicleTypeLabel(context: Context): String {
    return context.getStringResource(
        when (this) {
            VehicleType.BEV -> R.string.vehicle_type_bev
            VehicleType.PHEV -> R.string.vehicle_type_phev
            VehicleType.CONSIDER_BUYING -> R.string.vehicle_type_consider
            VehicleType.NONE -> R.string.vehicle_type_dont_have
        }
    )
}

fun View.openVehicleTypePicker(selectedVehicle: VehicleType) {
    requireActivity()
        .startActivityForResult(
            Intent(
                this.context,
                app.ui.registration.VehicleTypePickerActivity::class.java
            ).also { intent ->
                intent.putExtra("SELECTED_VEHICLE_TYPE", selectedVehicle.name)
            },
            // request code of the vehicle type picker result
            12350
        )
}
