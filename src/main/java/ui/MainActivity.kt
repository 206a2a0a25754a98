package ui

import account.openChangePassword
import android.Manifest
import android.os.Bundle
import app.base.BaseActivity
import ed.e_2
import extensions.contentView
import extensions.getBoolean
import extensions.getStringResource
import extensions.showAlertDialog
import screens.attachMainScreen
import sk.zse.drive.R
import vd.a_2
import vd.b_2

class MainActivity : BaseActivity() {

	/**
	 * Created on first access in onStart, not when the activity is constructed.
	 */
	private val fineLocationPermission = lazy {
		wc.b_2(this).m(Manifest.permission.ACCESS_FINE_LOCATION)
	}

	private val locationPermission: e_2<Boolean> get() = fineLocationPermission.value

	private val stopSignal = b_2.m0<Unit>()

	private val resumeSignal = b_2.m0<Unit>()

	/**
	 * loginState starts false until the permission stream delivers a value.
	 */
	private val loginState = a_2.n0(false)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		contentView(R.layout.main) {
			attachMainScreen(
				this,
				loginState,
				resumeSignal,
				savedInstanceState == null
			)
		}

		// Prompt about the old password after the first login.
		if (savedInstanceState == null && getBoolean("FIRST_LOGIN", false)) {
			showAlertDialog(
				getStringResource(this, R.string.old_password_title),
				getStringResource(this, R.string.old_password_message),
				negativeMessage = getStringResource(this, R.string.old_password_negative),
				positiveMessage = getStringResource(this, R.string.old_password_positive),
				positiveCallback = {
					openChangePassword(this)
				}
			)
		}
	}

	override fun onResume() {
		super.onResume()
		// Emits on every resume, including the first.
		resumeSignal.d(Unit)
	}

	override fun onStart() {
		super.onStart()
		// Subscribes again on every start. stopSignal, emitted in onStop, is handed to this chain.
		locationPermission
			.f0(stopSignal)
			.X { visible ->
				loginState.d(visible)
			}
	}

	override fun onStop() {
		super.onStop()
		stopSignal.d(Unit)
	}
}
