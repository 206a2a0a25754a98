/*
 * After every edit, clears the error on the text input layout inside the given view, so a
 * validation message disappears once the user types.
 */
package app.registration

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.google.android.material.textfield.TextInputLayout

import sk.zse.drive.R.id as ViewIds

class ClearErrorWatcher(private val view: View) :
    TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun afterTextChanged(editable: Editable) {
        // The layout is looked up by id on each edit, and both its error text and error state are
        // reset.
        view.findViewById<TextInputLayout>(ViewIds.text_input_layout).error = null
        view.findViewById<TextInputLayout>(ViewIds.text_input_layout).isErrorEnabled = false
    }
}
