/*
 * Adapts a no-argument lambda into a View click listener, ignoring the clicked view.
 */
package app.ui2

import android.view.View

class CallbackClickListener(private val callback: () -> Unit): View.OnClickListener {
    override fun onClick(v: View?) {
        callback()
    }
}
