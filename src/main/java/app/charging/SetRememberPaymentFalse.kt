/*
 * Editor step storing REMEMBER_PAYMENT as false and returning the editor; popRememberPayment
 * applies it after reading.
 */
package app.charging

import android.content.SharedPreferences

object SetRememberPaymentFalse : (SharedPreferences.Editor) -> SharedPreferences.Editor {
  public override fun invoke(it: SharedPreferences.Editor): SharedPreferences.Editor =
      it.putBoolean("REMEMBER_PAYMENT", false)
}
