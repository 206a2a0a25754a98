/*
 * Stores the date chosen in a date picker as the registration birth date and writes it into the
 * birthdate field as day.month.year.
 */
package app.registration

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatEditText
import sk.zse.drive.R.id as ViewIds
import app.ui2.ViewUtils
import java.util.Calendar

internal class BirthdateListener(
  private val rootView: View,
) : DatePickerDialog.OnDateSetListener {

  override fun onDateSet(view: DatePicker?, year: Int, month: Int, dateOfMonth: Int) {
    val birthDate = Calendar.getInstance()
    birthDate.set(year, month, dateOfMonth)
    RegistrationHelper.birthDate = birthDate
    // The picker's month is zero-based, so it is incremented for display; month 0 shows as 1.
    ViewUtils.setText(rootView.findViewById<AppCompatEditText>(ViewIds.registration_item_birthdate_edittext), "$dateOfMonth.${month.inc()}.$year")
  }
}
