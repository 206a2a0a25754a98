/*
 * Opens the inbox screen by building the inbox layout with the inbox builder function.
 */
package ui.forYou

import android.os.Bundle
import app.base.BaseActivity
import app.ui2.setContentLayout
import sk.zse.drive.R
import ui.inbox.inbox

class ForYouActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.inbox, ::inbox)
    }
}
