/*
 * Hosts the charging-init screen, bound through chargingInit. Back falls through to the default
 * handling only while the init state is Result2.Idle and is ignored in any other state.
 */
package ui.charging

import android.os.Bundle
import androidx.core.view.NoSwipePager
import app.base.BaseActivity
import app.base.appStore
import app.charging3.chargingInit
import app.http.Result2
import app.http.subscribeOnce
import sk.zse.drive.R.id as ViewIds
import app.ui2.setContentLayout
import sk.zse.drive.R

class ChargingInitActivity : BaseActivity() {

    override fun onBackPressed() {
        appStore().chargingInitState()
            .subscribeOnce {
                when (it) {
                    is Result2.Idle -> super.onBackPressed()
                    else -> Unit
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.charge_init, ::chargingInit)
        // Only a fresh start resets the pager to the first page; after recreation the restored
        // page is left alone.
        if (savedInstanceState == null) findViewById<NoSwipePager>(ViewIds.chargeInitPager).currentItem = 0
    }
}
