/*
 * Password change screen that inflates change_password and binds it with resetPasswordView; the
 * saved-state bundle is only forwarded.
 */
package ui.profile

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import premium.resetPasswordView
import sk.zse.drive.R
import ui2.bindLayout

class ChangePasswordActivity : BaseActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        bindLayout(R.layout.change_password, View::resetPasswordView)
    }
}
