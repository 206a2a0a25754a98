/*
 * Hosts the login screen: the layout is bound by setupLoginView and the base context is wrapped by
 * ContextWrapping. When a started activity returns, RESULT_OK is forwarded to authSubject as an
 * ActivityResult, and RESULT_CANCELED shows a snackbar with the login-canceled message.
 */
package ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import extensions.contentView
import app.ui2.getStringResource
import app.ui2.showSnackbarText
import androidx.appcompat.app.AppCompatActivity
import sk.zse.drive.R.id as ViewIds
import app.context.ContextWrapping
import app.data.prefs.ActivityResult
import app.data.prefs.authSubject
import app.data.prefs.setupLoginView
import sk.zse.drive.R

class LoginActivity : AppCompatActivity() {

	override fun attachBaseContext(newBase: Context) {
		// The base context is wrapped before attaching, so this activity's resources come through
		// ContextWrapping.wrap.
		super.attachBaseContext(ContextWrapping.wrap(newBase))
	}

	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
		// Any other result code is ignored.
		when (resultCode) {
			Activity.RESULT_OK -> authSubject.onNext(ActivityResult(requestCode, resultCode, data))
			Activity.RESULT_CANCELED -> {
				val loginCoordinator = findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
				loginCoordinator.showSnackbarText(getStringResource(R.string.error_login_canceled))
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		contentView(R.layout.login, View::setupLoginView)
	}
}
