/*
 * Hosts the country selection screen; the activity itself only inflates the layout, so all list
 * and selection handling lives in bindCountryPicker.
 */
package ui.registration

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import app.registration.bindCountryPicker
import sk.zse.drive.R
import ui2.bindLayout

/**
 * Country selection screen, bound with View::bindCountryPicker on country_picker.
 */
class CountryPickerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.country_picker, View::bindCountryPicker)
    }
}
