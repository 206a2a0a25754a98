/*
 * Editor step storing PAYMENT_VINCULATION as false and returning the same editor;
 * disablePaymentVinculation uses it.
 */
package app.charging

import android.content.SharedPreferences

object SetPaymentVinculationFalse : (SharedPreferences.Editor) -> SharedPreferences.Editor {
  public override fun invoke(it: SharedPreferences.Editor): SharedPreferences.Editor =
      it.putBoolean("PAYMENT_VINCULATION", false)
}
