/*
 * Editor step that stores AUTO_PAYMENT as false and returns the editor; popAutoPayment applies it.
 */
package app.charging

import android.content.SharedPreferences

object SetAutoPaymentFalse : (SharedPreferences.Editor) -> SharedPreferences.Editor {
  public override fun invoke(it: SharedPreferences.Editor): SharedPreferences.Editor = it.putBoolean("AUTO_PAYMENT", false)
}
