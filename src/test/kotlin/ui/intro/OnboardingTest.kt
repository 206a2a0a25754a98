/*
 * Robolectric tests of the first-run walkthrough pager and of the welcome screen's buttons. Each
 * walkthrough action goes through step(), which idles the main looper afterwards so the pager
 * position and any started activity are settled before the asserts. started() is the ui.intro one:
 * it waits for at least one started activity and drains the queue, so each check sees only the
 * starts since the last one.
 */
package ui.intro

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.base.gson
import app.registration.RegistrationMode
import app.registration.RegistrationJson
import com.google.android.material.bottomsheet.BottomSheetBehavior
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
import testing.clickText
import testing.start
import testing.texts
import testing.waitUntil
import java.time.Duration

/** The walkthrough and the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * The welcome screen's guest entry talks to the backend, which is checked through its
     * "devices" table.
     */
    @get:Rule val rule = BackendRule()

    @Test
    fun walkthroughStepsThroughThreePagesAndLeavesWelcome() {
        val walkthrough = start<WalkthroughActivity>()
        val pager = walkthrough.findViewById<ViewPager>(R.id.wlk_pager)
        assertTrue(walkthrough.texts().contains(app.getString(R.string.wlk_station_title)))
        walkthrough.step { clickText("Next") }
        walkthrough.step { clickText("Next") }
        // Two Next presses move from the first page to the third, index 2.
        assertEquals(2, pager.currentItem)
        // Back on a later page goes one page back instead of leaving.
        walkthrough.step { onBackPressed() }
        assertEquals(1, pager.currentItem)
        walkthrough.step { pager.currentItem = 2 } // a swipe moves the step too
        walkthrough.step { clickText("Next") }
        // single() also proves that only Welcome was started.
        assertEquals(WelcomeActivity::class.java.name, started().single().component!!.className)

        // From index 2, two Backs reach page 0.
        walkthrough.step { onBackPressed() }
        walkthrough.step { onBackPressed() }
        assertEquals(0, pager.currentItem)
        walkthrough.step { onBackPressed() } // on the first page Back leaves to Welcome below
        assertTrue(walkthrough.isFinishing)
    }

    @Test
    fun welcomeStartsAsGuestOrOpensLoginAndRegistration() {
        val welcome = start<WelcomeActivity>()
        welcome.clickText("Log in")
        assertEquals("ui.LoginActivity", started().single().component!!.className)

        // Register expands the bottom sheet; its options count as clicks only once shown, hence
        // the wait for STATE_EXPANDED.
        val sheet = BottomSheetBehavior.from(welcome.findViewById<View>(R.id.bottom_sheet))
        welcome.clickText("Register")
        waitUntil { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        welcome.clickText("Company")
        // Runs main-looper work posted after the Company choice before reading the started
        // activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val registration = started().single()
        // The chosen mode travels as RegistrationJson in the OPEN_REGISTRATION_TYPE extra.
        assertEquals(RegistrationMode.Company, gson.fromJson(registration.getStringExtra("OPEN_REGISTRATION_TYPE"), RegistrationJson::class.java).state)

        welcome.clickText("Continue without an account")
        assertEquals("ui.MainActivity", started().single().component!!.className)
        // Continuing as a guest registers one device; the call is on real time, so it is waited
        // for.
        waitUntil { rule.backend.table("devices").size == 1 }
    }

    @Test
    fun welcomeShowsTheLogoutText() {
        start<WelcomeActivity>(Intent(app, WelcomeActivity::class.java).putExtra("LOGOUT_TEXT", "You were logged out."))
        // The LOGOUT_TEXT extra is shown as the message of a dialog.
        assertEquals("You were logged out.", dialogMessage())
    }

    private fun WalkthroughActivity.step(action: WalkthroughActivity.() -> Unit) {
        action()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
