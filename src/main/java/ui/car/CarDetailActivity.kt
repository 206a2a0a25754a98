/*
 * Shows car detail by inflating the car_detail layout and binding it through carDetail, with no
 * state of its own.
 */
package ui.car

import android.os.Bundle
import app.addcar.carDetail
import app.base.BaseActivity
import app.ui2.setContentLayout
import sk.zse.drive.R

class CarDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.car_detail, ::carDetail)
    }
}
