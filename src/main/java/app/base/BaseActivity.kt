/*
 * Activities built on this class get their base context wrapped by ContextWrapping and, on every
 * resume, read the current auth mode and session once each. Authentication is started only when
 * the mode is Authentificate, the session is Logged and a saved password exists.
 */
package app.base

import android.content.Context
import app.charging.SessionState
import app.charging.getUserPassword
import app.context.ContextWrapping
import app.http.subscribeOnce
import app.ui2.getSecuredPreferences
import androidx.appcompat.app.AppCompatActivity
import ui.authorization.startAuthentication

abstract class BaseActivity : AppCompatActivity() {
	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(ContextWrapping.wrap(newBase))
	}

	override fun onResume() {
		super.onResume()

		// authState starts as Authentificate, so before any setMode call a logged-in resume asks
		// for authentication.
		authState
			.subscribeOnce { authMode ->
				appOf(this).observeSession()
					.subscribeOnce { session ->
						if (authMode == AuthMode.Authentificate && session is SessionState.Logged && getUserPassword(getSecuredPreferences(this)) != null)
							startAuthentication(this)
					}
			}
	}
}
