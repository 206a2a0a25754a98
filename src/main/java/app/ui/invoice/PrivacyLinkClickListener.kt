/*
 * Click callback for the privacy text. It finds a "policy" annotation covering the tapped offset
 * and stores its link for the dialog to open; taps outside the annotation change nothing.
 */
package app.ui.invoice

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString

internal class PrivacyLinkClickListener(val policyText: AnnotatedString, val policyUrl: MutableState<String>) : (Int) -> Unit {
  override fun invoke(newValue: Int) {
    policyText.getStringAnnotations("policy", newValue, newValue).firstOrNull()
      ?.let {
        policyUrl.value = it.item
      }
  }
}
