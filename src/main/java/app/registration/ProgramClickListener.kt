/*
 * Opens the program selection screen for a result, passing the program currently stored in
 * RegistrationHelper.programType.
 */
package app.registration

import android.view.View
import premium.ScreenFactory
import premium.openPremiumActivityForResult

class ProgramClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.openPremiumActivityForResult(ScreenFactory.ProgramSelection(RegistrationHelper.programType))
    }
}
