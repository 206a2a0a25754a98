package ui.intro

import android.content.Context
import android.os.Bundle
import app.onboarding.welcomeView
import app.ui2.setContentLayout
import app.context.ContextWrapping
import androidx.appcompat.app.AppCompatActivity
import sk.zse.drive.R

class WelcomeActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The base context passes through ContextWrapping.wrap, as in the other intro screens,
        // before onCreate reads resources.
        super.attachBaseContext(ContextWrapping.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentLayout(layoutId = R.layout.welcome, builder = ::welcomeView)
    }
}
