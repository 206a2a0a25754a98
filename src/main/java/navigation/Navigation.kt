package navigation

import android.content.Context
import android.content.Intent

/**
 * Opens the welcome screen on a fresh task, as app.onboarding's startWelcome does. That screen is
 * not in the build yet, so its activity is named by class; once app/onboarding/Welcome.kt compiles,
 * ContextUtilsKt imports app.onboarding.startWelcome and this file goes.
 */
fun Context.startWelcome() {
    startActivity(Intent().setClassName(this, "ui.intro.WelcomeActivity").apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    })
}
