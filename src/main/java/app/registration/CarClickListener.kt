/*
 * On click, opens the add-car flow with the currently chosen car, which may be null.
 */
package app.registration

import android.view.View
import app.addcar.startAddCarForResult

class CarClickListener(private val rootView: View) : View.OnClickListener {

  override fun onClick(v: View?) {
    rootView.startAddCarForResult(RegistrationHelper.car)
  }
}
