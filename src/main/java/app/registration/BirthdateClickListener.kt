/*
 * Opens a date picker seeded from RegistrationHelper.birthDate, with BirthdateListener receiving
 * the chosen date.
 */
package app.registration

import android.app.DatePickerDialog
import android.view.View
import java.util.Calendar
import java.util.Date

class BirthdateClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Calendar and DatePickerDialog both count months from zero, so the month passes through
        // unchanged, and maxDate blocks future dates.
        DatePickerDialog(
                view.context,
                BirthdateListener(view),
                RegistrationHelper.birthDate.get(Calendar.YEAR),
                RegistrationHelper.birthDate.get(Calendar.MONTH),
                RegistrationHelper.birthDate.get(Calendar.DAY_OF_MONTH)
        ).apply { datePicker.maxDate = Date().time }.show()
    }
}
