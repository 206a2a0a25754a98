package app.ui

import android.os.Bundle

import app.base.BaseActivity
import app.devices.bindDevices
import sk.zse.drive.R
import app.ui2.ActivityLayoutHelper

class DevicesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate runs first; the helper sets the devices layout using the bindDevices function
        // reference.
        ActivityLayoutHelper.setContent(this, R.layout.devices, ::bindDevices)
    }
}
