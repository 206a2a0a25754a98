/*
 * Screen that inflates the after_registration_login layout and binds it with
 * afterRegistrationView. It extends AppCompatActivity directly, not BaseActivity, so it wraps its
 * own base context.
 */
package ui.registration

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.context.ContextWrapping
import app.registration.afterRegistrationView
import sk.zse.drive.R
import ui2.bindLayout

class AfterRegistrationActivity : AppCompatActivity() {
    /**
     * Hands the framework the context returned by ContextWrapping.wrap instead of the incoming
     * one, before any view is inflated from it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapping.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(
            R.layout.after_registration_login,
            View::afterRegistrationView,
        )
    }
}
