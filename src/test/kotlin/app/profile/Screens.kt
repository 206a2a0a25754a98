package app.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.logIn
import testing.start
import testing.user
import testing.waitUntil
import ui.MainActivity

/** A registered user, changed in the stand-in as the test needs, and logged in. */
fun BackendRule.loggedUser(change: JsonObject.() -> Unit = {}): JsonObject = user().apply(change).also { logIn() }

/** The main screen on its profile tab. */
fun profileTab(): MainActivity = start(Intent(app, MainActivity::class.java).putExtra("SCROLL_TO_POSITION", 4))

/** The profile tab once it shows the logged user's name; the activities started until then are dropped. */
fun loadedProfileTab(): MainActivity = profileTab().also { main ->
    waitUntil { main.findViewById<Toolbar>(R.id.profile_toolbar).title == "Jana Novak" }
    started()
}

/** The activities started since the last call, in order. */
fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

/** The last started activity of a class, as its intent. */
inline fun <reified A : Activity> startedOf(): Intent = started().last { it.component?.className == A::class.java.name }

/** Lets the app run a while, for what must not happen. */
fun settle(seconds: Int = 1) {
    val end = System.currentTimeMillis() + seconds * 1000L
    waitUntil { System.currentTimeMillis() > end }
}

/** Starts the activity an intent names, as Android does. */
@Suppress("UNCHECKED_CAST")
fun <A : Activity> open(intent: Intent): A =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()

/** The semantics nodes of the Compose content in the activity and its shown dialogs (merged). */
fun Activity.composeNodes(): List<SemanticsNode> =
    (listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .flatMap { it.composeRoots() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

private fun View.composeRoots(): List<RootForTest> = (if (this is RootForTest) listOf(this) else emptyList()) +
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).composeRoots() } else emptyList()

private val SemanticsNode.texts get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Every text the Compose content shows. */
fun Activity.composeTexts(): List<String> = composeNodes().flatMap { it.texts }

/** Clicks the clickable Compose node showing the text. */
fun Activity.clickNode(text: String) =
    composeNodes().first { text in it.texts && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()

/** The switch, as its toggle state; click() toggles it. */
fun Activity.switch() = composeNodes().firstOrNull { SemanticsProperties.ToggleableState in it.config }

fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()
