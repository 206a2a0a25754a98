package ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import extensions.contentView
import extensions.getStringResource
import extensions.showMessage
import g.b_2
import ids.ViewIds
import model.RegistrationJson
import app.data.prefs.ActivityResult
import screens.authSubject
import screens.loginView
import sk.zse.drive.R

class LoginActivity : b_2() {

	override fun attachBaseContext(newBase: Context) {
		// The base context is wrapped before attaching, so this activity's resources come through
		// RegistrationJson.wrap.
		super.attachBaseContext(RegistrationJson.wrap(newBase))
	}

	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only OK results reach authSubject, with the request code and data. A cancel shows a
		// message, and other result codes are ignored.
		when (resultCode) {
			Activity.RESULT_OK -> authSubject.d(ActivityResult(requestCode, resultCode, data))
			Activity.RESULT_CANCELED -> {
				val loginCoordinator = findViewById<CoordinatorLayout>(ViewIds.login_coordinator)
				loginCoordinator.showMessage(getStringResource(this, R.string.error_login_canceled))
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		contentView(R.layout.login, ::loginView)
	}
}
