/*
 * Handles taps on the charging toolbar menu: the help item opens help from the given view, and
 * every tap reports itself as handled.
 */
package app.charging3

import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import sk.zse.drive.R
import ui.station.openHelp

class ChargeMenuItemListener(private val view: View) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.charge_help -> view.openHelp()
        }
        return true
    }
}
