/*
 * Hosts the registration and profile-edit form, whose state lives in top-level properties of
 * app.registration rather than in the activity. On first creation it resets those properties to
 * defaults before binding the layout, and it forwards every activity result to sessionRelay.
 */
package ui.registration

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import app.charging.ProgramType
import app.data.prefs.ActivityResult
import app.registration.addressCountry
import app.registration.birthDate
import app.registration.carType
import app.registration.defaultBirthDate
import app.registration.defaultCountry
import app.registration.deliveryCountry
import app.registration.gender
import app.registration.prefillEnabled
import app.registration.car
import app.registration.programType
import app.registration.registrationView
import app.registration.sessionRelay
import sk.zse.drive.R
import ui2.bindLayout
import pickers.VehicleType

class RegistrationAndEditActivity : BaseActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are not handled here: each one, whatever its request or result code, is pushed
        // to sessionRelay as an ActivityResult for its subscribers.
        sessionRelay.onNext(ActivityResult(requestCode, resultCode, data))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefill is allowed only on a fresh start; when the activity is recreated with saved
        // state, prefillEnabled is false and the kept values are not reset.
        prefillEnabled = savedInstanceState == null
        // First creation: reset the form to its defaults
        if (savedInstanceState == null) {
            // Runs before bindLayout, so the binder reads these defaults rather than values left
            // over from an earlier use of the form.
            programType = ProgramType.UfcKind
            addressCountry = defaultCountry
            deliveryCountry = defaultCountry
            birthDate = defaultBirthDate
            carType = VehicleType.NONE
            car = null
            gender = null
        }
        bindLayout(R.layout.registration_main, View::registrationView)
    }
}
