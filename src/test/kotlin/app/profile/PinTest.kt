/*
 * Tests the PIN lock: setting, changing and removing a PIN through SetPasswordActivity, unlocking
 * through AuthentificationActivity, and the encrypted SecurePreferences store that holds the PIN.
 * It also tests ForegroundBackgroundListener locking again after time in the background. Each test
 * starts with authState set to Secure and ends by resetting RxJava's scheduler hooks, because one
 * test swaps the computation scheduler for a TestScheduler. PINs are entered through type, which
 * taps digit keys and idles the main looper between taps. pause runs the looper further, so
 * delayed steps after a wrong entry happen.
 */
package app.profile

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ForegroundBackgroundListener
import app.base.AuthMode
import app.base.authState
import app.charging.getUserPassword
import app.charging.setUserPassword
import app.ui2.getDefaultPreferences
import app.ui2.getSecuredPreferences
import secure.prefs.SecurePreferences
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.waitUntil
import ui.authorization.AuthentificationActivity
import ui.authorization.SetPasswordActivity
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PinTest {
    @get:Rule val rule = BackendRule()

    /**
     * The set screen and the unlock screen use different view ids for the same digits; in both
     * lists, index i holds digit i.
     */
    private val setKeys = listOf(R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9)
    private val lockKeys = listOf(R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9)

    /**
     * authState is shared across tests, so each test starts unlocked.
     */
    @Before
    fun unlocked() = authState.onNext(AuthMode.Secure)

    /**
     * Removes the scheduler handler set by the background test, so later tests run on the normal
     * schedulers.
     */
    @After
    fun plainSchedulers() = RxJavaPlugins.reset()

    /** Taps the digits, letting the screen draw after each tap as a finger's pace does. */
    private fun Activity.type(pin: String, keys: List<Int> = setKeys) = pin.forEach {
        // it - '0' turns a digit character into its key index; for example, '7' gives 7.
        findViewById<View>(keys[it - '0']).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun Activity.subtitle() = findViewById<TextView>(R.id.passSubtitle).text.toString()

    /**
     * Runs the main-looper tasks due within the given time, 600 ms by default.
     */
    private fun pause(ms: Long = 600) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Read from the secured store; null while no PIN is set.
     */
    private val storedPin get() = app.getSecuredPreferences().getUserPassword()

    /** The profile's PIN sheet: the rows it shows, and a click on one of them opening the PIN screen. */
    private fun fromTheSheet(row: Int, shown: List<Int>): SetPasswordActivity {
        val main = loadedProfileTab()
        main.findViewById<View>(R.id.profile_auth).performClick()
        // Exactly the rows in shown must be visible, compared in this fixed order.
        assertEquals(shown, listOf(R.id.authentification_new, R.id.authentification_change, R.id.authentification_remove)
            .filter { main.findViewById<View>(it).visibility == View.VISIBLE })
        started()
        main.findViewById<View>(row).performClick()
        return open(startedOf<SetPasswordActivity>())
    }

    @Test
    fun setAPinFromTheProfileSheet() {
        rule.loggedUser()
        // With no PIN stored, the sheet offers only the row for a new PIN.
        val screen = fromTheSheet(R.id.authentification_new, listOf(R.id.authentification_new))
        screen.type("1234")
        // After four digits, the screen asks for the PIN again.
        assertEquals(app.getString(R.string.pass_repeat_pass), screen.subtitle())
        screen.type("1234")
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.pass_save), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 2, 3, 4), storedPin)
        // The PIN is kept in the secured store, and nothing is left under USER_PASSWORD in the
        // default preferences.
        assertTrue(app.getSecuredPreferences() is SecurePreferences)
        assertNull(app.getDefaultPreferences().getString("USER_PASSWORD", null))
    }

    /** The PIN's store hashes each name and encrypts each value with its own IV, in chained edits too, after a clear and in a second file; without its key it writes nothing. */
    @Test
    fun theSecuredStoreKeepsNothingInTheClear() {
        val store = app.getSecuredPreferences()
        // Puts and a remove in one chained edit, then every name is read back.
        store.edit().putString("a", "same").putString("b", "same").remove("c").putString("d", "4").commit()
        assertEquals(listOf("same", "same", "4"), listOf("a", "b", "d").map { store.getString(it, null) })
        val raw = app.getSharedPreferences("SecuredPreferences.xml", 0).all
        // The backing file holds neither the plain names nor the repeated plain value.
        assertTrue(raw.keys.none { it in listOf("a", "b", "d") } && "same" !in raw.values)
        // All stored values differ, so the two equal values for a and b were encrypted
        // differently.
        assertEquals(raw.size, raw.values.toSet().size)
        store.edit().clear().commit()
        // The PIN can still be written and read after a clear.
        store.setUserPassword(listOf(1, 2, 3, 4))
        assertEquals(listOf(1, 2, 3, 4), storedPin)
        // A second store under another file name works on its own.
        val other = SecurePreferences(app, "Other.xml")
        other.edit().putString("a", "x").commit()
        assertEquals("x", other.getString("a", null))

        // Deleting the key's keystore entry makes the next write throw, and the value must not
        // reach the file.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("SecuredPreferencesKeyName")
        assertTrue(runCatching { store.edit().putString("e", "5").commit() }.isFailure)
        assertFalse("e" in app.getSharedPreferences("SecuredPreferences.xml", 0).all)
    }

    @Test
    fun aDifferentRepeatStartsOver() {
        rule.loggedUser()
        val screen = fromTheSheet(R.id.authentification_new, listOf(R.id.authentification_new))
        screen.type("1234")
        screen.type("4321")
        // After the pause, a repeat that differs sends the screen back to the first prompt with
        // nothing stored.
        pause()
        assertEquals(app.getString(R.string.pass_set_pass), screen.subtitle())
        assertFalse(screen.isFinishing)
        assertNull(storedPin)
    }

    @Test
    fun changeNeedsTheOldPin() {
        rule.loggedUser()
        app.getSecuredPreferences().setUserPassword(listOf(1, 2, 3, 4))
        val screen = fromTheSheet(R.id.authentification_change, listOf(R.id.authentification_change, R.id.authentification_remove))
        // A wrong old PIN keeps the screen asking for the old PIN.
        screen.type("9999")
        pause()
        assertEquals(app.getString(R.string.pass_set_pass_old), screen.subtitle())
        screen.type("1234")
        pause()
        assertEquals(app.getString(R.string.pass_set_pass_new), screen.subtitle())
        // The new PIN is typed twice, as in setting one.
        screen.type("5678")
        screen.type("5678")
        assertTrue(screen.isFinishing)
        assertEquals(listOf(5, 6, 7, 8), storedPin)
    }

    @Test
    fun cancelNeedsTheCurrentPin() {
        rule.loggedUser()
        app.getSecuredPreferences().setUserPassword(listOf(1, 2, 3, 4))
        val screen = fromTheSheet(R.id.authentification_remove, listOf(R.id.authentification_change, R.id.authentification_remove))
        // A wrong current PIN leaves the stored PIN in place.
        screen.type("4321")
        pause()
        assertEquals(listOf(1, 2, 3, 4), storedPin)
        screen.type("1234")
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.pass_cancel_text), ShadowToast.getTextOfLatestToast())
        assertNull(storedPin)
    }

    @Test
    fun aLockedAppAsksThePinOnResume() {
        rule.loggedUser()
        app.getSecuredPreferences().setUserPassword(listOf(1, 2, 3, 4))
        // Marking the app locked makes the next visit open the unlock screen.
        authState.onNext(AuthMode.Authentificate)
        started()
        profileTab()
        val lock = open<AuthentificationActivity>(startedOf<AuthentificationActivity>())
        val dots = listOf(R.id.pass_indicator_1, R.id.pass_indicator_2, R.id.pass_indicator_3, R.id.pass_indicator_4).map { lock.findViewById<ImageView>(it) }
        lock.type("1111", lockKeys)
        // A wrong PIN turns the first dot red at once; after the pause the last dot is back to its
        // plain drawable, and the app stays locked.
        assertEquals(R.drawable.circle_red, shadowOf(dots[0].drawable).createdFromResId)
        pause()
        assertEquals(R.drawable.pass_indicator, shadowOf(dots[3].drawable).createdFromResId)
        assertEquals(AuthMode.Authentificate, authState.value)

        lock.type("1234", lockKeys)
        assertEquals(AuthMode.Secure, authState.value)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun theAppLocksAgainAfterAMinuteInTheBackground() {
        val clock = TestScheduler()
        // Computation-scheduler timing now runs on a TestScheduler, so time moves only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val process = ForegroundBackgroundListener(app, app.observeSession())

        process.onActivityPause()
        // A resume after 30 seconds in the background cancels the timer, so 60 more seconds do not
        // lock the app.
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        process.onActivityResume()
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        assertEquals(AuthMode.Secure, authState.value)

        process.onActivityPause()
        // The lock comes at 60 seconds in the background: after 59 the app is still Secure, and
        // one more second locks it.
        clock.advanceTimeBy(59, TimeUnit.SECONDS)
        assertEquals(AuthMode.Secure, authState.value)
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(AuthMode.Authentificate, authState.value)
    }
}
