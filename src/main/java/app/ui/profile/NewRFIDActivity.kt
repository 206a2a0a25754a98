/*
 * Hosts the new-RFID layout, bound through newRFID. Every onActivityResult is forwarded to the
 * shared activityResults stream as an ActivityResult, so code outside the activity can react to
 * results of activities it starts.
 */
package app.ui.profile

import android.content.Intent
import android.os.Bundle
import app.base.BaseActivity
import app.data.prefs.ActivityResult
import app.ui.automaticpayments.activityResults
import app.ui.automaticpayments.newRFID
import app.ui2.setLayout
import sk.zse.drive.R

class NewRFIDActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setLayout(R.layout.new_rfid, ::newRFID)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        activityResults.onNext(ActivityResult(requestCode, resultCode, intent))
    }
}
