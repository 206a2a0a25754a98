/*
 * Shows the charging summary by inflating charging_summary and binding it through chargingSummary,
 * with no state of its own.
 */
package ui.charging

import android.os.Bundle
import app.base.BaseActivity
import app.charging3.chargingSummary
import app.ui2.setContentLayout
import sk.zse.drive.R

class ChargingSummaryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.charging_summary, ::chargingSummary)
    }
}
