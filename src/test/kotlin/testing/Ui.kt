package testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.App
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The App as the program joins it: the Application that Robolectric built from the manifest. */
val app: App get() = ApplicationProvider.getApplicationContext()

/**
 * Lets the app run until the condition holds: the main looper runs on virtual time, the state loop
 * and the network on real time. Fails after the given seconds.
 */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Starts an activity as Android does (created, started, resumed, visible). */
inline fun <reified A : Activity> start(intent: Intent = Intent(app, A::class.java)): A =
    Robolectric.buildActivity(A::class.java, intent).setup().get()

/** The next activity the app started, as an intent; fails when there is none. */
fun nextStarted(): Intent = shadowOf(app).nextStartedActivity ?: error("no activity was started")

/** Every text shown under a view. */
fun View.texts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Every text the activity shows. */
fun Activity.texts() = window.decorView.texts()
