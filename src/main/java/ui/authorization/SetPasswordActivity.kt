/*
 * Reads a JSON PinType from the intent extra, publishes it to pinTypeSubject, then inflates the
 * set-password layout.
 */
package ui.authorization

import android.os.Bundle
import app.base.BaseActivity
import app.base.gson
import app.ui2.setLayout
import sk.zse.drive.R

class SetPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation, so a recreated activity does not publish the PIN type again.
        if (savedInstanceState == null) {
            val wrapper: PinTypeWrapper? =
                try {
                    gson.fromJson(
                        intent.getStringExtra("AUTHETIFICATION_TYPE"),
                        PinTypeWrapper::class.java
                    )
                } catch (t: Throwable) {
                    // Unparseable JSON yields null, so nothing is published.
                    null
                }

            if (wrapper != null) {
                pinTypeSubject.onNext(wrapper.pinType)
            }
        }

        setLayout(R.layout.authorisation_set_password, ::setPasswordView)
    }
}
