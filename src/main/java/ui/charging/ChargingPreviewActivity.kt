/*
 * Hosts the charging preview screen, inflating charging_preview and binding it through
 * chargingPreviewView.
 */
package ui.charging

import android.os.Bundle
import app.action.ChargingEvent
import app.base.BaseActivity
import base.dispatchEvent
import app.charging3.chargingPreviewView
import app.ui2.setContentLayout
import sk.zse.drive.R

class ChargingPreviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.charging_preview, ::chargingPreviewView)
        // Dispatched only on first creation, so recreating the activity does not send the request
        // again.
        if (savedInstanceState == null) dispatchEvent(ChargingEvent.GetPrivateStationRequest)
    }
}
