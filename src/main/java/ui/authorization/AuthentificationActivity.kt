package ui.authorization

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyProperties
import cd.RegistrationJson
import java.security.KeyStore
import javax.crypto.KeyGenerator
import sk.zse.drive.R
import app.ui2.setLayout

class AuthentificationActivity : g.b_2() {

  private lateinit var keyguardManager: KeyguardManager
  private lateinit var fingerprintManager: n2.a_2
  var authCallback: q2.b_2? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Only a fresh create clears the shared digits, so digits typed before a recreation survive.
    if (savedInstanceState == null) {
      pinSubject.d(listOf())
    }

    keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    fingerprintManager = n2.a_2.b(this)

    setLayout(R.layout.authorisation, ::fingerPrintView)
  }

  override fun onPause() {
    super.onPause()
    // The signal is released on pause; onResume always creates a new one before fingerprint auth
    // starts.
    authCallback?.a()
    authCallback = null
  }

  override fun onResume() {
    super.onResume()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      authCallback = q2.b_2()
      // Fingerprint auth starts only if USE_FINGERPRINT is granted; otherwise only the PIN pad
      // works.
      wc.b_2(this)
          .m(Manifest.permission.USE_FINGERPRINT)
          .e0(1L)
          .X { granted ->
            if (granted) {
              beginFingerprintAuth(fingerprintManager, keyguardManager, keyStore, keyGenerator, authCallback)
            }
          }
    }
  }

  /**
   * Back is ignored so this screen closes only after PIN or fingerprint success.
   */
  override fun onBackPressed() {
    // Do nothing
  }

  private val keyStore = KeyStore.getInstance("AndroidKeyStore")
  private val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

  override fun attachBaseContext(newBase: Context) = super.attachBaseContext(RegistrationJson.wrap(newBase))
}
