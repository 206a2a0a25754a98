/*
 * Shows the privacy text in a message dialog. The Slovak string is used when the default locale's
 * language is Slovak, and the English one otherwise.
 */
package app.registration

import android.view.View
import app.ui2.showMessageDialog
import app.ui2.stringOf
import sk.zse.drive.R
import java.util.Locale

class PrivacyLinkClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.context.showMessageDialog(
                if (Locale.getDefault().language == Locale("sk").language) view.stringOf(R.string.privacy_link_sk)
                else view.stringOf(R.string.privacy_link_en)
        )
    }
}
