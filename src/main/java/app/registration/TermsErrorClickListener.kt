/*
 * Hides the terms error text on click.
 */
package app.registration

import android.view.View
import android.widget.TextView

import app.ui2.ViewUtils

import sk.zse.drive.R.id as ViewIds

class TermsErrorClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Looks up the error through the stored view, not the clicked view passed in.
        val termsError = this.view.findViewById<TextView>(ViewIds.registration_header_terms_error)
        ViewUtils.hide(termsError)
    }

}
