package app.registration

import android.text.Editable
import android.text.TextWatcher

import com.google.android.material.textfield.TextInputLayout


/**
 * The pair's first must be a TextInputLayout, or the cast throws ClassCastException on the first
 * edit.
 */
class ClearInputErrorWatcher(private val inputPair: Pair<*, *>) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun afterTextChanged(editable: Editable) {
        (inputPair.first as TextInputLayout).error = null
        (inputPair.first as TextInputLayout).isErrorEnabled = false
    }
}
