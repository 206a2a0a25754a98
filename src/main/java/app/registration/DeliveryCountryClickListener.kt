package app.registration

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import app.ui2.textOf
import sk.zse.drive.R.id as ViewIds

/**
 * Opens the delivery country picker, seeded with the delivery country field's current text.
 */
class DeliveryCountryClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.startDeliveryCountryPickerWithResult(view.findViewById<AppCompatEditText>(ViewIds.registration_item_country_edittext_delivery).textOf())
    }
}
