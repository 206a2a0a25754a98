/*
 * Hosts the manual connector-id screen, bound through bindManualScreen.
 */
package ui.charging

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import app.charging3.bindManualScreen
import app.charging3.setAutoFill
import app.ui2.setContentLayout
import sk.zse.drive.R

class ManualConnectorIdActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Autofill is on only for a fresh start and off after recreation; it is set before the
        // layout is bound.
        setAutoFill(savedInstanceState == null)
        setContentLayout(R.layout.manual_connector_id, View::bindManualScreen)
    }
}
