/*
 * Hosts the main screen and gives attachMainScreen a location-permission flag, a resume signal and
 * whether this is a fresh start. Each onStart subscribes to the permission request and pushes
 * results into locationPermissionGranted. onStop emits stopSignal to end that subscription. On a
 * fresh start opened with FIRST_LOGIN, a dialog offers to open password change.
 */
package ui

import premium.openChangePassword
import android.Manifest
import android.os.Bundle
import app.base.BaseActivity
import io.reactivex.Observable
import extensions.contentView
import app.ui.getStringResource
import app.ui2.showAlertDialog
import app.data.prefs.attachMainScreen
import com.tbruyelle.rxpermissions2.RxPermissions
import sk.zse.drive.R
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class MainActivity : BaseActivity() {

	/**
	 * lazy builds the RxPermissions request once, and every onStart reuses it.
	 */
	private val fineLocationPermission = lazy {
		RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION)
	}

	private val locationPermission: Observable<Boolean> get() = fineLocationPermission.value

	/**
	 * Emitted in onStop to end the subscription made in onStart.
	 */
	private val stopSignal = PublishSubject.create<Unit>()

	/**
	 * A PublishSubject replays nothing, so subscribers see only the resumes that come after they
	 * subscribe.
	 */
	private val resumeSignal = PublishSubject.create<Unit>()

	/**
	 * locationPermissionGranted starts false until the permission stream delivers a value.
	 */
	private val locationPermissionGranted = BehaviorSubject.createDefault(false)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		contentView(R.layout.main) {
			it.attachMainScreen(
				locationPermissionGranted,
				resumeSignal,
				savedInstanceState == null
			)
		}

		// Prompt about the old password after the first login.
		if (savedInstanceState == null && intent.getBooleanExtra("FIRST_LOGIN", false)) {
			showAlertDialog(
				getStringResource(this, R.string.old_password_title),
				getStringResource(this, R.string.old_password_message),
				negativeMessage = getStringResource(this, R.string.old_password_negative),
				positiveMessage = getStringResource(this, R.string.old_password_positive),
				positiveCallback = {
					openChangePassword()
				}
			)
		}
	}

	override fun onResume() {
		super.onResume()
		resumeSignal.onNext(Unit)
	}

	override fun onStart() {
		super.onStart()
		// takeUntil(stopSignal) drops the subscription at onStop, so repeated start/stop cycles
		// never pile up subscribers.
		locationPermission
			.takeUntil(stopSignal)
			.subscribe { granted ->
				locationPermissionGranted.onNext(granted)
			}
	}

	override fun onStop() {
		super.onStop()
		stopSignal.onNext(Unit)
	}
}
