/*
 * Opens the history overview by building the history_overview layout with historyOverview.
 */
package ui.history

import android.os.Bundle
import app.base.BaseActivity
import app.history.historyOverview
import app.ui2.setContentLayout
import sk.zse.drive.R

class HistoryOverview: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.history_overview, ::historyOverview)
    }
}
