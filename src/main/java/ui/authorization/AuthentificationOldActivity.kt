/*
 * PIN-only lock screen for devices below API 23: it resets the shared PIN on a fresh start and
 * binds the same keypad view without fingerprint support.
 */
package ui.authorization

import android.content.Context
import android.os.Bundle
import android.view.View
import app.context.ContextWrapping
import sk.zse.drive.R
import app.ui2.setLayout
import androidx.appcompat.app.AppCompatActivity

class AuthentificationOldActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (savedInstanceState == null) {
      pinSubject.onNext(listOf())
    }

    setLayout(R.layout.authorisation, View::fingerPrintView)
  }

  override fun attachBaseContext(newBase: Context) =
      super.attachBaseContext(ContextWrapping.wrap(newBase))

}
