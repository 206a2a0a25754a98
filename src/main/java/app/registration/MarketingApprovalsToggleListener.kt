/*
 * On click, expands or collapses the marketing approvals list and rotates its arrow to match.
 */
package app.registration

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import sk.zse.drive.R.id as ViewIds
import app.ui2.ViewUtils
import app.ui2.animateRotation

class MarketingApprovalsToggleListener(private val rootView: View) : View.OnClickListener {

  override fun onClick(v: View?) {
    // The angle is read from the list's visibility before the toggle below changes it: a visible
    // list turns the arrow back to 0, a hidden one to -180 degrees.
    animateRotation(
      rootView.findViewById<ImageView>(ViewIds.marketing_approvals_arrow),
      if (ViewUtils.isVisible(rootView.findViewById<LinearLayout>(ViewIds.marketing_approvals_list))) 0f else -180f
    )
    ViewUtils.setVisible(
      rootView.findViewById<LinearLayout>(ViewIds.marketing_approvals_list),
      ViewUtils.toggledVisibility(rootView.findViewById<LinearLayout>(ViewIds.marketing_approvals_list))
    )
  }
}
