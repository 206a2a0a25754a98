/*
 * A click listener whose handler does nothing.
 */
package app.registration

import android.view.View

class NoOpClickListener : View.OnClickListener {
  override fun onClick(v: View?) {}
}
