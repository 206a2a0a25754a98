/*
 * Lock screen for API 23 and later, combining the shared PIN view with fingerprint login. A new
 * cancellation signal is created and fingerprint listening starts in each onResume once the
 * permission is granted. In onPause the signal is cancelled, which stops the sensor while the
 * screen is hidden. The back key is swallowed, so the screen closes only after authentication.
 */
package ui.authorization

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.security.keystore.KeyProperties
import app.context.ContextWrapping
import java.security.KeyStore
import javax.crypto.KeyGenerator
import sk.zse.drive.R
import app.ui2.setLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.tbruyelle.rxpermissions2.RxPermissions

class AuthentificationActivity : AppCompatActivity() {

  private lateinit var keyguardManager: KeyguardManager
  private lateinit var fingerprintManager: FingerprintManagerCompat
  /**
   * Public because the error callback in startListening replaces it after a cancellation.
   */
  var cancellationSignal: CancellationSignal? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Clears the PIN only on a fresh start, so a recreated activity keeps the digits already
    // typed.
    if (savedInstanceState == null) {
      pinSubject.onNext(listOf())
    }

    keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    fingerprintManager = FingerprintManagerCompat.from(this)

    setLayout(R.layout.authorisation, View::fingerPrintView)
  }

  override fun onPause() {
    super.onPause()
    cancellationSignal?.cancel()
    cancellationSignal = null
  }

  override fun onResume() {
    super.onResume()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      cancellationSignal = CancellationSignal()
      RxPermissions(this)
          .request(Manifest.permission.USE_FINGERPRINT)
          .take(1L)
          .subscribe { granted ->
            if (granted) {
              beginFingerprintAuth(fingerprintManager, keyguardManager, keyStore, keyGenerator, cancellationSignal)
            }
          }
    }
  }

  override fun onBackPressed() {
    // Do nothing
  }

  /**
   * Both are created with the activity and backed by the Android key store provider that createKey
   * and getCipher use.
   */
  private val keyStore = KeyStore.getInstance("AndroidKeyStore")
  private val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

  override fun attachBaseContext(newBase: Context) = super.attachBaseContext(ContextWrapping.wrap(newBase))
}
