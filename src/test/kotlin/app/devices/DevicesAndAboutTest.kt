/*
 * Robolectric tests for the account's device list and for the about screen. The device tests put
 * rows straight into the backend's devices and sessions tables before opening DevicesActivity.
 * They then check the list's adapter count as rows are deleted or reloaded. The retry test stops
 * the backend, lets the load fail, and restarts a new backend on the same port with the old
 * tables. The about test checks the version, two link intents, and the logo drawable for English
 * and then Slovak.
 */
package app.devices

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.DevicesActivity
import backend.Backend
import backend.json
import common.RecyclerListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import sk.zse.drive.R
import testing.BackendRule
import testing.clickText
import testing.find
import testing.logIn
import testing.nextStarted
import testing.shownDialog
import testing.start
import testing.texts
import testing.user
import testing.waitUntil
import ui.AboutActivity

/** The devices of the account and the about screen. */
@RunWith(RobolectricTestRunner::class)
class DevicesAndAboutTest {
    @get:Rule val rule = BackendRule()

    @Test
    fun aDeviceIsRemovedAfterConfirmation() {
        rule.user()
        logIn()
        // Adds a second device with a session on it, which raises the adapter count to 3. Deleting
        // it brings the count back to 2.
        rule.backend.table("devices")["d2"] = json("id" to "d2", "uuid" to "u2", "name" to "Old phone", "platform" to "IOS", "createdAt" to 1L)
        rule.backend.table("sessions")["s2"] = json("id" to "s2", "device" to "d2", "email" to "driver@example.com")
        val screen = start<DevicesActivity>()
        waitUntil { "Old phone" in screen.texts() }
        val list = screen.findViewById<RecyclerListView>(R.id.devices_recycler)
        assertEquals(3, list.adapter!!.itemCount)

        // The row is the parent of the name's text view, and it holds that row's more button.
        val row = list.find { it is TextView && it.text == "Old phone" }!!.parent as View
        row.findViewById<View>(R.id.device_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the delete item, as a tap on that menu entry
        // would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.device_delete))
        // Confirms in the dialog by clicking the text of its positive button.
        shownDialog()!!.window!!.decorView.clickText(screen.getString(R.string.login_too_many_devices_positive))
        waitUntil { "Old phone" !in screen.texts() }
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun devicesThatFailToLoadOfferRetry() {
        rule.user()
        logIn()
        val port = rule.backend.baseUrl.substringAfterLast(':').trim('/').toInt()
        val tables = rule.backend.tables
        rule.backend.stop()
        val screen = start<DevicesActivity>()
        waitUntil { screen.getString(R.string.try_again) in screen.texts() }
        // Restarts on the same port with the old tables, so the app's base URL still reaches the
        // server and the user's data are kept.
        rule.backend = Backend(port).apply { this.tables.putAll(tables) }.start()
        screen.clickText(screen.getString(R.string.try_again))
        waitUntil { screen.findViewById<RecyclerListView>(R.id.devices_recycler).adapter!!.itemCount == 2 }
        assertFalse(screen.getString(R.string.try_again) in screen.texts())
    }

    @Test
    fun aboutShowsTheVersionLinksAndTheLogoOfTheLanguage() {
        val about = start<AboutActivity>()
        assertEquals("2.0.1", about.findViewById<TextView>(R.id.about_version).text)
        about.findViewById<View>(R.id.about_provider).performClick()
        // Each link tap is read back as the next started intent.
        assertEquals(Uri.parse(about.getString(R.string.about_provider_link)), nextStarted().data)
        about.findViewById<View>(R.id.about_rate).performClick()
        assertEquals(Intent.ACTION_VIEW to Uri.parse(about.getString(R.string.about_playstore)), nextStarted().let { it.action to it.data })
        // createdFromResId shows which logo resource was drawn, here the English one.
        assertEquals(R.drawable.en_horizontal_cef_logo, shadowOf(about.findViewById<ImageView>(R.id.about_logo).drawable).createdFromResId)

        // Switching the qualifiers to "sk" applies only to activities started afterwards, so a new
        // about screen is opened to check the Slovak logo.
        RuntimeEnvironment.setQualifiers("sk")
        val slovak = start<AboutActivity>()
        assertEquals(R.drawable.sk_horizontal_cef_logo, shadowOf(slovak.findViewById<ImageView>(R.id.about_logo).drawable).createdFromResId)
    }
}
