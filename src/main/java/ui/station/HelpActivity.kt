/*
 * Help screen that inflates the help layout and lets the View.help extension drive it.
 */
package ui.station

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import sk.zse.drive.R
import ui2.bindLayout

class HelpActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.help, View::help)
    }
}
