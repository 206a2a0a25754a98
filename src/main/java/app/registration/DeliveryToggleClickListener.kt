/*
 * Flips the delivery address checkbox on each tap, inverting whatever checked state it has at that
 * moment.
 */
package app.registration

import android.view.View
import android.widget.CheckBox
import sk.zse.drive.R.id as ViewIds

class DeliveryToggleClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.findViewById<CheckBox>(ViewIds.delivery_address_checkbox).let { it.isChecked = !it.isChecked }
    }
}
