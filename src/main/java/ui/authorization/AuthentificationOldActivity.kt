package ui.authorization

import android.content.Context
import android.os.Bundle
import cd.RegistrationJson
import sk.zse.drive.R
import app.ui2.setLayout

/**
 * Screen for devices below M: PIN entry only, sharing pinSubject with the newer screen.
 */
class AuthentificationOldActivity : g.b_2() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (savedInstanceState == null) {
      pinSubject.d(listOf())
    }

    setLayout(R.layout.authorisation, ::fingerPrintView)
  }

  override fun attachBaseContext(newBase: Context) =
      super.attachBaseContext(RegistrationJson.wrap(newBase))

}
