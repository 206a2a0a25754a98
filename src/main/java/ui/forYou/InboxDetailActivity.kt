/*
 * Opens an inbox item's detail by building the for_you_detail layout with forYouView.
 */
package ui.forYou

import android.os.Bundle
import app.base.BaseActivity
import app.ui2.setContentLayout
import sk.zse.drive.R
import ui.inbox.forYouView

class InboxDetailActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.for_you_detail, ::forYouView)
    }

}
