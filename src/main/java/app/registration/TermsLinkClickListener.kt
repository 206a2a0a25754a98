package app.registration

import android.view.View
import app.ui2.showMessageDialog
import app.ui2.stringOf
import sk.zse.drive.R
import java.util.Locale

/**
 * Shows the terms in Slovak when the device language is Slovak and in English otherwise. Company
 * users, and edited users without an individual profile, get the legal terms; everyone else gets
 * the individual terms.
 */
class TermsLinkClickListener(private val view: View, private val state: RegistrationMode) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.context.showMessageDialog(
                if (Locale.getDefault().language == Locale("sk").language) view.stringOf(
                        when {
                            state is RegistrationMode.Company || (state is RegistrationMode.EditUser && state.user.individualProfile == null) -> R.string.terms_link_legal_sk
                            else -> R.string.terms_link_individual_sk
                        }
                )
                else view.stringOf(
                        when {
                            state is RegistrationMode.Company || (state is RegistrationMode.EditUser && state.user.individualProfile == null) -> R.string.terms_link_legal_en
                            else -> R.string.terms_link_individual_en
                        }
                )
        )
    }
}
