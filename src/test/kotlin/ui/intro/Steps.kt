package ui.intro

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.app
import testing.waitUntil
import java.time.Duration

/** The activities the app has started since the last call, oldest first (waits for the first one). */
fun started(): List<Intent> {
    waitUntil { shadowOf(app).peekNextStartedActivity() != null }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
}

/** The message of the dialog shown last. */
fun dialogMessage(): String =
    ShadowDialog.getLatestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
