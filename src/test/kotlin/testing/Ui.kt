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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The App as the program joins it: the Application that Robolectric built from the manifest. */
val app: App get() = ApplicationProvider.getApplicationContext()

/**
 * Lets the app run until the condition holds: the main looper runs on virtual time, the state loop
 * and the network on real time. Fails after the given seconds.
 */
fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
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

/** Waits until the activity shows the text (a snackbar's among them). */
fun Activity.waitForText(text: String) = waitUntil { texts().any { it.contains(text) } }

/** The first view under this one (itself first) that matches. */
fun View.find(predicate: (View) -> Boolean): View? = when {
    predicate(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(predicate) }
    else -> null
}

/** Taps the shown text as a finger does: the nearest view from the text upwards that takes clicks. */
fun View.clickText(text: String) {
    var view: View = find { it is TextView && it.isShown && it.text.toString() == text } ?: error("no \"$text\" in ${texts()}")
    while (!view.hasOnClickListeners()) view = view.parent as? View ?: error("nothing takes a click on \"$text\"")
    view.performClick()
}

fun Activity.clickText(text: String) = window.decorView.clickText(text)

/** The dialog shown last, when it is showing. */
fun shownDialog(): android.app.Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Every text of the dialog shown last. */
fun dialogTexts(): List<String> = shownDialog()?.window?.decorView?.texts().orEmpty()
