package ui.station

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import app.api.apiBaseUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.dialogTexts
import testing.nextStarted
import testing.start
import testing.texts
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun questionsAndAnswersThenCallSupport() {
        val activity = start<HelpActivity>()
        waitUntil { "How do I stop charging?" in activity.texts() }
        assertTrue("In your profile, under invoices." in activity.texts())

        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+421 900 000 000"))
        shadowOf(app.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer"; applicationInfo = ApplicationInfo() } })
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        assertTrue("Call us any day from 8 a.m. to 8 p.m." in dialogTexts())
        pressDialog()
        assertEquals(dial.data, nextStarted().data)
    }

    @Test
    fun anErrorOffersRetry() {
        val backend = apiBaseUrl
        apiBaseUrl = "http://127.0.0.1:9/"
        val activity = start<HelpActivity>()
        waitUntil { app.getString(R.string.try_again) in activity.texts() }

        apiBaseUrl = backend
        activity.findViewById<TextView>(R.id.empty_screen_action).performClick()
        waitUntil { "How do I start charging?" in activity.texts() }
    }
}
