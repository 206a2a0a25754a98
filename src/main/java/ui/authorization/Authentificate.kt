/*
 * Drives the lock screen, where a four-digit PIN or a fingerprint unlocks the app by switching
 * authState to AuthMode.Secure. Typed digits live in the shared pinSubject: digit and back keys
 * read its latest list and emit an edited copy, and fingerPrintView redraws the indicators and
 * checks the PIN whenever a list reaches four entries. The fingerprint path must run createKey
 * before getCipher, because only createKey loads the key store that getCipher reads the key from.
 * startListening then hands that cipher to the sensor and reacts to each callback.
 * startAuthentication picks the fingerprint activity or the PIN-only one by API level.
 */
package ui.authorization

import app.charging.getUserPassword
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import app.base.AuthMode
import app.base.authState
import app.base.setMode
import app.base.dispatchEvent
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import app.action.UserAction
import app.http.record
import app.http.subscribeOnce
import app.http.whenAttached
import app.ui2.getSecuredPreferences
import app.ui2.finishActivity
import app.ui2.shake
import app.ui2.showToast
import app.ui2.tint
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the digits typed so far; as a BehaviorSubject it replays the latest list, so take(1L)
 * reads the current value, and the activities seed it with an empty list.
 */
internal val pinSubject = BehaviorSubject.create<List<Int>>()

/**
 * A null stored password never equals a typed list, so the PIN cannot match.
 */
private fun pinMatches(item1: List<Int>?, item2: List<Int>) =
    item1 == item2

internal fun View.fingerPrintView() =
    whenAttached {

      // Read once when the view is bound, so every comparison below uses this value.
      val pin = context.getSecuredPreferences().getUserPassword()

      val passIndicators = listOf(
          findViewById<ImageView>(ViewIds.pass_indicator_1),
          findViewById<ImageView>(ViewIds.pass_indicator_2),
          findViewById<ImageView>(ViewIds.pass_indicator_3),
          findViewById<ImageView>(ViewIds.pass_indicator_4)
      )

      val popupMenu = findViewById<ImageView>(ViewIds.auth_logout)
      popupMenu.setOnClickListener {
        val popup = PopupMenu(context, popupMenu)
        popup.menuInflater.inflate(R.menu.auth_logout, popup.menu)
        popup.setOnMenuItemClickListener {
          val logOut = it.itemId == R.id.auth_logout

          if (logOut) {
            this@fingerPrintView.dispatchEvent(UserAction.Logout)
          }

          true
        }
        popup.show()
      }

      findViewById<LinearLayout>(ViewIds.back).setOnClickListener {
        // Emits the current list minus its last digit; on an empty list dropLast(1) emits an empty
        // list again.
        pinSubject.take(1L).subscribe { pins ->
          pinSubject.onNext(pins.dropLast(1))
        }
      }

      // Indicator i is grey once digit i exists: with [1, 2, 3] typed, indicators 0–2 are grey and
      // indicator 3 stays empty.
      bind(pinSubject) { items ->
        passIndicators.forEachIndexed { index, imageView ->
          val res = if (items.getOrNull(index) != null) R.drawable.circle_grey else R.drawable.pass_indicator
          imageView.setImageResource(res)
        }

        // Only a full four-digit entry is compared, so shorter lists just redraw the indicators.
        if (items.size == 4) {
          val matches = pinMatches(pin, items)

          if (matches) {
            setIndicatorImages(passIndicators, R.drawable.circle_green)
            authState.setMode(AuthMode.Secure)
            finishActivity()
          } else {
            setIndicatorImages(passIndicators, R.drawable.circle_red)

            findViewById<LinearLayout>(ViewIds.pass_indicators).shake()
            // The wrong entry stays red for 500 ms, and then an empty list clears all indicators
            // for a new try.
            postDelayed({
              pinSubject.onNext(listOf())
            }, 500)
          }
        }
      }

      // The keys are listed in order 0 to 9, so each key's list index is the digit it adds.
      listOf(
          findViewById<LinearLayout>(ViewIds.number_0),
          findViewById<LinearLayout>(ViewIds.number_1),
          findViewById<LinearLayout>(ViewIds.number_2),
          findViewById<LinearLayout>(ViewIds.number_3),
          findViewById<LinearLayout>(ViewIds.number_4),
          findViewById<LinearLayout>(ViewIds.number_5),
          findViewById<LinearLayout>(ViewIds.number_6),
          findViewById<LinearLayout>(ViewIds.number_7),
          findViewById<LinearLayout>(ViewIds.number_8),
          findViewById<LinearLayout>(ViewIds.number_9)
      ).forEachIndexed { i, v ->
        v.setOnClickListener {
          // Appends this key's digit only while fewer than four are typed, so the list never grows
          // past four.
          pinSubject.take(1L).subscribe { items ->
            pinSubject.onNext(if (items.size < 4) items + i else items)
          }
        }
      }
    }

@TargetApi(Build.VERSION_CODES.M)
internal fun AppCompatActivity.beginFingerprintAuth(
    manager: FingerprintManagerCompat,
    keyguardManager: KeyguardManager,
    keyStore: KeyStore,
    keyGenerator: KeyGenerator,
    cancellationSignal: CancellationSignal?
) {
  // Runs only with sensor hardware, at least one enrolled fingerprint and a secure lock screen;
  // otherwise only the PIN works.
  if (manager.isHardwareDetected && manager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure) {
    // Generates the key anew under the same alias on every call; this must come before getCipher,
    // which relies on the load done here.
    createKey(keyStore, keyGenerator)

    val cipher = getCipher(keyStore)

    // A null cipher means key or cipher setup failed and was logged, so the sensor is not started.
    if (cipher != null) {
      startListening(manager, cipher, cancellationSignal)
    }
  }
}

@TargetApi(Build.VERSION_CODES.M)
private fun getCipher(keyStore: KeyStore): Cipher? {
  try {
    // This transformation must match the block mode and padding that createKey sets on the key, or
    // init fails.
    val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
        + KeyProperties.BLOCK_MODE_CBC + "/"
        + KeyProperties.ENCRYPTION_PADDING_PKCS7)

    val key = keyStore.getKey("KeyName", null)

    // The key requires user authentication, so the cipher becomes usable only after the sensor
    // confirms a fingerprint through the CryptoObject.
    cipher.init(Cipher.ENCRYPT_MODE, key)

    return cipher
  } catch (e: Throwable) {
    e.printStackTrace()
    record("FINGERPRINT ERROR -> GenerateCipher Message: ${e.message}")
  }

  return null
}

@TargetApi(Build.VERSION_CODES.M)
private fun createKey(keyStore: KeyStore, keyGenerator: KeyGenerator) {
  try {
    // Loading with null initialises the AndroidKeyStore instance, which must happen before keys
    // are generated or read.
    keyStore.load(null)

    val keyProperties = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT

    keyGenerator.init(KeyGenParameterSpec
        .Builder("KeyName", keyProperties)
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setUserAuthenticationRequired(true)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        .build())
    keyGenerator.generateKey()
  } catch (e: Throwable) {
    e.printStackTrace()
    record("FINGERPRINT ERROR -> GenerateKey Message: ${e.message}")
  }
}

fun Context.startAuthentication() {
  // Fingerprint APIs need API 23 or later, so older devices get the PIN-only screen.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    startActivity(Intent(this, AuthentificationActivity::class.java))
  } else {
    startActivity(Intent(this, AuthentificationOldActivity::class.java))
  }
}

@TargetApi(Build.VERSION_CODES.M)
private fun AppCompatActivity.startListening(
    manager: FingerprintManagerCompat,
    cipher: Cipher,
    cancellationSignal: CancellationSignal?
) {
  manager.authenticate(
      FingerprintManagerCompat.CryptoObject(cipher),
      0,
      cancellationSignal,
      object : FingerprintManagerCompat.AuthenticationCallback() {
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
          super.onAuthenticationError(errMsgId, errString)

          when (errMsgId) {
            // On cancellation the activity gets a fresh signal and listening restarts; the cast
            // assumes the receiver is an AuthentificationActivity.
            FingerprintManager.FINGERPRINT_ERROR_CANCELED -> {
              cancellationSignal?.cancel()
              (this@startListening as AuthentificationActivity).cancellationSignal = CancellationSignal()
              startListening(manager, cipher, cancellationSignal)
            }

            FingerprintManager.FINGERPRINT_ERROR_LOCKOUT -> {
              // Lockout only shows a toast and does not restart listening, which leaves the PIN
              // keys as the way in.
              showToast(getString(R.string.finger_too_many_attempts))
            }

            else -> record("FINGERPRINT ERROR -> AuthenticationError ErrId: $errMsgId; Message: $errString")
          }
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
          super.onAuthenticationSucceeded(result)

          findViewById<ImageView>(ViewIds.pass_fingerprint).tint(R.color.green)
          authState.setMode(AuthMode.Secure)
          finish()
        }

        override fun onAuthenticationFailed() {
          super.onAuthenticationFailed()
          findViewById<ImageView>(ViewIds.pass_fingerprint).tint(R.color.colorPrimary)
          findViewById<ImageView>(ViewIds.pass_fingerprint).shake()
          // Resets the tint after one second, observed on the main thread because it touches a
          // view.
          subscribeOnce(Observable.timer(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())) {
            findViewById<ImageView>(ViewIds.pass_fingerprint).tint(R.color.textBlack)
          }
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
          super.onAuthenticationHelp(helpMsgId, helpString)
          showToast(helpString.toString())
        }
      },
      null
  )
}
