package app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.api.apiBaseUrl
import backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.app
import testing.texts
import java.io.File
import java.time.Duration

/**
 * Not a test: the start command (README). Starts the stand-in backend on loopback, the Application
 * from the manifest and the launcher activity, follows the activities the app starts, then prints
 * the activity in front with its texts and saves target/screenshots/run-app.png.
 *   mvn -q test -Dtest=RunApp     (-Drun.seconds=N lets it run longer)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val backend = Backend().start()
        apiBaseUrl = backend.baseUrl
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var front = show(launch)
        repeat(System.getProperty("run.seconds", "5").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // each activity the app starts comes to the front, in the order started
            generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach { front = show(it) }
        }
        println("in front: ${front.javaClass.name}")
        front.texts().forEach { println("  $it") }
        val root = front.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/run-app.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        backend.stop()
    }

    private fun show(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
}
