/*
 * Screen that inflates the became_premium layout and leaves all of its behaviour to the
 * becamePremium view binder in the premium package.
 */
package ui.profile

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import premium.becamePremium
import sk.zse.drive.R
import ui2.bindLayout

class BecamePremiumActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.became_premium, View::becamePremium)
    }
}
