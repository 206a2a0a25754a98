/*
 * Hosts the onboarding walkthrough built by the walkthrough function. Back presses are turned into
 * events on stepEvents.
 */
package ui.intro

import android.content.Context
import android.os.Bundle
import app.onboarding.stepEvents
import app.onboarding.walkthrough
import app.ui2.setContentLayout
import app.context.ContextWrapping
import androidx.appcompat.app.AppCompatActivity
import sk.zse.drive.R

class WalkthroughActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The base context passes through ContextWrapping.wrap before onCreate reads any resources.
        super.attachBaseContext(ContextWrapping.wrap(newBase))
    }

    /**
     * Since super is not called, back does not close the activity. It sends an event to stepEvents
     * instead.
     */
    override fun onBackPressed() {
        stepEvents.onNext(Unit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(layoutId = R.layout.walkthrough, builder = ::walkthrough)
    }
}
