/*
 * Opens the gender picker with the stored RegistrationHelper.gender, which may be null.
 */
package app.registration

import android.view.View
import pickers.openGenderPicker

class GenderClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.openGenderPicker(RegistrationHelper.gender)
    }
}
