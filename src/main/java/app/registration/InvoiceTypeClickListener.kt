/*
 * On click, clears the invoice error header, then selects the first invoice option and unchecks
 * the second.
 */
package app.registration

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import sk.zse.drive.R.id as ViewIds
import app.ui2.ViewUtils

class InvoiceTypeClickListener(private val rootView: View) : View.OnClickListener {

  override fun onClick(v: View?) {
    ViewUtils.hide(rootView.findViewById<TextView>(ViewIds.registration_header_invioce_error))
    // Both option layouts hold a radio with the same id, so each lookup is first scoped to its own
    // option view.
    rootView.findViewById<View>(ViewIds.registration_invoice_first_option).findViewById<RadioButton>(ViewIds.invoice_option_radio).isChecked = true
    rootView.findViewById<View>(ViewIds.registration_invoice_second_option).findViewById<RadioButton>(ViewIds.invoice_option_radio).isChecked = false
  }
}
