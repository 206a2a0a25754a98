/*
 * Hosts the add-car screen: onCreate inflates the add_car layout and binds it through addCarView.
 * Back presses do not close the screen directly but depend on the add-car state received through
 * subscribeOnce.
 */
package ui.car

import android.os.Bundle
import app.action.CarAction
import app.addcar.addCarView
import app.base.BaseActivity
import app.base.appStore
import app.base.dispatchEvent
import base.dispatchEvent
import app.charging.AddCarModelAction
import app.http.subscribeOnce
import app.ui2.setContentLayout
import sk.zse.drive.R

class AddCarActivity : BaseActivity() {

    /**
     * Back finishes the screen only when the state is Idle; in AddCarModel it dispatches
     * RefreshManufacturers and stays open, and any other state ignores the press.
     */
    override fun onBackPressed() {
        appStore().addCarState()
            .subscribeOnce { action ->
                when (action) {
                    is AddCarModelAction.Idle -> finish()
                    is AddCarModelAction.AddCarModel -> dispatchEvent(CarAction.RefreshManufacturers)
                    else -> Unit
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.add_car, ::addCarView)
    }
}
