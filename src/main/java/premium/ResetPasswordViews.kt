/*
 * Runs a change-password form: once the view is attached it sets up the toolbar, binds the
 * change-password state to show a toast, a snackbar or a progress view, clears each field's error
 * as the user edits it, and runs validateAndSubmit from the repeat field's keyboard action or the
 * reset card. validateAndSubmit flags bad fields and dispatches UserAction.ChangePassword only
 * when the old password is filled in and both new entries match and are at least 12 characters.
 * Two helpers launch ChangePasswordActivity from an Activity or a View.
 */
package premium

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.textfield.TextInputLayout

import app.action.UserAction
import app.base.AppHelpers
import app.http.Result2
import app.http.describeParsingError
import app.http.fromHtmlCompat
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import app.ui2.closeScreen
import app.ui2.getString
import app.ui2.getStringResource
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.showToast
import extensions.textValue

import sk.zse.drive.R.id as ViewIds

import sk.zse.drive.R

import ui.profile.ChangePasswordActivity

/**
 * The checks never return early, so several fields can be flagged in one pass, and focus ends on
 * the last field flagged. Example: old "", new "abc", repeat "": the old, new and repeat layouts
 * all get errors, the repeat field's short error is replaced by the required one, focus lands on
 * the repeat field, and nothing is dispatched.
 */
private fun validateAndSubmit(root: View) {
    val etOldPass = root.findViewById<AppCompatEditText>(ViewIds.resetpass_old_pass_edit)
    val oldPass   = etOldPass.textValue()

    if (oldPass.isBlank()) {
        root.findViewById<TextInputLayout>(ViewIds.resetpass_old_pass_layout).error = root.getString(R.string.registration_basic_required_param)
        root.findViewById<AppCompatEditText>(ViewIds.resetpass_old_pass_edit).requestFocus()
    }

    val etNewPass   = root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_edit)
    val etRepeatPass= root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_repeat_edit)

    val pass1 = etNewPass.textValue()
    val pass2 = etRepeatPass.textValue()

    // A blank entry also counts as too short, so it first gets the length message and then the
    // required message from the blank checks further down, which run later and win.
    if (pass1.isTooShort()) {
        root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_layout).error = root.getString(R.string.new_pass_validate_error)
        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_edit).requestFocus()
    }

    if (pass2.isTooShort()) {
        root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_repeat_layout).error = root.getString(R.string.new_pass_validate_error)
        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_repeat_edit).requestFocus()
    }

    if (pass2.isBlank()) {
        root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_repeat_layout).error = root.getString(R.string.registration_basic_required_param)
        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_repeat_edit).requestFocus()
    }

    if (pass1.isBlank()) {
        root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_layout).error = root.getString(R.string.registration_basic_required_param)
        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_edit).requestFocus()
    }

    // The mismatch snackbar needs both new entries to be non-blank, but it ignores their length
    // and the old password.
    if (pass1 != pass2 && !pass2.isBlank()  && !pass1.isBlank()) {

        root.findViewById<CoordinatorLayout>(ViewIds.resetpass_coordinator)
            .showSnackbar(root.getString(R.string.change_pass_not_match))
    }

    // Checking only pass1 for length is enough because pass1 equals pass2 here. Example:
    // "abcdefghijkl" (12 chars) is dispatched, but an 11-char password is not.
    if (!oldPass.isBlank() && (pass1 == pass2)) {
        if (!pass1.isTooShort()) {
            AppHelpers.dispatchEvent(root, UserAction.ChangePassword(oldPass, pass1))
        }
    }
}

/**
 * The comparison is strictly less-than, so exactly 12 characters passes; the length counts UTF-16
 * chars.
 */
private fun String.isTooShort(): Boolean = this.length < 12


fun View.resetPasswordView() {
    val root = this
    // All listeners and the state binding are set up inside this whenAttached block, not when
    // resetPasswordView is called.
    root.whenAttached {

        // Setup toolbar
        root.setToolbar(root.findViewById<Toolbar>(ViewIds.resetpass_toolbar))
        root.findViewById<Toolbar>(ViewIds.resetpass_toolbar).title = root.getString(R.string.change_pass_title)

        // Success shows a toast and closes the screen. Failure shows describeParsingError's text,
        // with error_change_pass as the fallback. Any other state only changes the progress view
        // below.
        bind(AppHelpers.appOf(root).changePasswordState()) { result ->
            when (result) {
                is Result2.Success -> {
                    root.context.showToast(root.context.getStringResource(R.string.change_pass_success))

                    root.closeScreen()
                }

                is Result2.Failure -> {
                    root.findViewById<CoordinatorLayout>(ViewIds.resetpass_coordinator)
                        .showSnackbar(describeParsingError(result.error.logError(), root.context, root.getString(R.string.error_change_pass)))
                }

                else -> Unit
            }

            // This runs for every state, so the progress view hides again after success or failure
            // and shows only while Pending.
            root.findViewById<View>(ViewIds.resetpass_progress).setVisible(result is Result2.Pending)
        }

        // The description string resource holds HTML markup, which is converted before it is
        // shown.
        root.findViewById<TextView>(ViewIds.new_pass_description).text = root.getString(R.string.new_pass_desc).fromHtmlCompat()

        // Input validation listener
        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_repeat_edit).setOnEditorActionListener { _, _, _ ->
            validateAndSubmit(root)
            // Returning true consumes every editor action, whatever its id, so the keyboard's
            // default handling never runs after validation.
            true
        }

        root.findViewById<AppCompatEditText>(ViewIds.resetpass_old_pass_edit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any edit to the old password clears the error that validateAndSubmit put on its
            // layout.
            override fun afterTextChanged(s: Editable) {
                root.findViewById<TextInputLayout>(ViewIds.resetpass_old_pass_layout).error = null
                root.findViewById<TextInputLayout>(ViewIds.resetpass_old_pass_layout).isErrorEnabled = false
            }
        })

        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_edit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Edits to the new password clear only its own layout's error; a stale error on the
            // repeat field stays.
            override fun afterTextChanged(s: Editable) {
                root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_layout).error = null
                root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_layout).isErrorEnabled = false
            }
        })

        root.findViewById<AppCompatEditText>(ViewIds.resetpass_new_pass_repeat_edit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Edits to the repeat field clear only its own layout's error.
            override fun afterTextChanged(s: Editable) {
                root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_repeat_layout).error = null
                root.findViewById<TextInputLayout>(ViewIds.resetpass_new_pass_repeat_layout).isErrorEnabled = false
            }
        })

        // Tapping the reset card runs the same validation as the repeat field's keyboard action.
        root.findViewById<CardView>(ViewIds.resetpass_reset).setOnClickListener {
            validateAndSubmit(root)
        }

    }
}

fun Activity.openChangePassword() {
    startActivity(Intent(this, ChangePasswordActivity::class.java))
}

/**
 * Uses the view's context to start the activity, for callers that have no Activity at hand.
 */
fun View.openChangePasswordFromView() {
    context.startActivity(Intent(context, ChangePasswordActivity::class.java))
}
