/*
 * Opens the address country picker, passing the current text of the address country field as its
 * argument.
 */
package app.registration

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import app.ui2.textOf
import sk.zse.drive.R.id as ViewIds

class CountryClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.startCountryPickerWithResult(view.findViewById<AppCompatEditText>(ViewIds.registration_item_country_edittext).textOf())
    }
}
