package ui.intro

import android.content.Context
import android.os.Bundle
import app.onboarding.welcomeView
import app.ui2.setContentLayout
import cd.g_2
import g.b_2
import sk.zse.drive.R

class WelcomeActivity : b_2() {

    override fun attachBaseContext(newBase: Context) {
        // The base context passes through g_2.a, as in the other intro screens, before onCreate
        // reads resources.
        super.attachBaseContext(g_2.a(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentLayout(layoutId = R.layout.welcome, builder = ::welcomeView)
    }
}
