/*
 * On click, opens the marketing link: the Slovak link when the device's default language is
 * Slovak, the English one for any other language.
 */
package app.registration

import android.view.View
import app.ui2.ViewUtils
import app.ui2.openUrl
import sk.zse.drive.R
import java.util.Locale

class MarketingLinkClickListener(private val rootView: View) : View.OnClickListener {

  override fun onClick(v: View?) {
    openUrl(
      rootView.context,
      if (Locale.getDefault().language == Locale("sk").language) {
        ViewUtils.getStringRes(rootView, R.string.marketing_link_sk)
      } else {
        ViewUtils.getStringRes(rootView, R.string.marketing_link_en)
      },
    )
  }
}
