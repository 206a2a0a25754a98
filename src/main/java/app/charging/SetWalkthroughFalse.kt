/*
 * Editor step storing WALKTHROUGH as false and returning the editor; popWalkthrough applies it
 * after reading the flag.
 */
package app.charging

import android.content.SharedPreferences

object SetWalkthroughFalse : (SharedPreferences.Editor) -> SharedPreferences.Editor {
  public override fun invoke(it: SharedPreferences.Editor): SharedPreferences.Editor =
      it.putBoolean("WALKTHROUGH", false)
}
