/*
 * Profile screen that inflates the basic-info layout and passes its root view to the basicInfo
 * binder from the premium package.
 */
package ui.profile

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import premium.basicInfo
import sk.zse.drive.R
import ui2.bindLayout

class BasicInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.profile_basic, View::basicInfo)
    }
}
