/*
 * Sets up a form for requesting a new RFID card on a view, once that view is attached. The form
 * has a toolbar, a program picker, an email field and a submit card. The chosen program comes back
 * as JSON through the shared activityResults subject and is kept in a local variable, which the
 * submit handler reads. Submitting checks the email and the program and only then dispatches a
 * RequestRFID action. The view emitter's rfidState stream then drives the progress indicator, a
 * success dialog that closes the activity, or a failure snackbar.
 */
package app.ui.automaticpayments

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.UserAction
import app.base.dispatchEvent
import app.base.emitter
import app.base.gson
import app.charging.ProgramDto
import app.charging.ProgramType
import app.charging.programLabel
import app.charging.toProgramType
import app.data.prefs.ActivityResult
import app.http.Result2
import app.http.describeError
import app.http.fromHtmlCompat
import app.http.hasHttpCode
import app.http.isValidEmail
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import app.ui.profile.NewRFIDActivity
import app.ui2.closeActivity
import app.ui2.createAlertDialog
import app.ui2.getString
import app.ui2.hide
import app.ui2.setVisible
import app.ui2.show
import app.ui2.showSnackbar
import app.ui2.textOf
import com.google.android.material.textfield.TextInputLayout
import sk.zse.drive.R.id as ViewIds
import premium.ScreenFactory
import premium.openPremiumActivityForResult
import sk.zse.drive.R
import io.reactivex.subjects.PublishSubject
import java.net.HttpURLConnection

/**
 * This subject lives at file level, so any form bound to it receives every result pushed into it.
 * The result and request code check below discards the other results.
 */
val activityResults = PublishSubject.create<ActivityResult>()

fun attachNewRfidForm(view: View) {
    view.whenAttached {
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        view.setToolbar(toolbar)

        // UfcKind means no program has been chosen yet. While it holds, submit shows the program
        // warning and dispatches nothing.
        var selectedProgram: ProgramType = ProgramType.UfcKind

        bind(activityResults) { result ->
            // 1000 is the request code of the program selection screen
            if (result != null && result.resultCode == Activity.RESULT_OK && result.requestCode == 1000) {
                // If the extra is missing, the selection, the warning and the label all stay as
                // they were.
                result.data?.getStringExtra("SELECTED_PROGRAM")?.let { selectedJson ->
                    selectedProgram = try {
                        // When parsing fails, the selection becomes AcKind rather than keeping the
                        // earlier choice. A malformed extra therefore still counts as a choice and
                        // hides the warning.
                        gson.fromJson(selectedJson, ProgramDto::class.java).toProgramType()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        ProgramType.AcKind // Fallback
                    }

                    val programWarningTextView = view.findViewById<TextView>(ViewIds.new_rfid_program_title_error)
                    programWarningTextView.hide()

                    val programLabelTextView = view.findViewById<TextView>(ViewIds.new_rfid_program_title)
                    val programLabel = selectedProgram.programLabel(view.context)
                    // The label is built from a string resource and rendered as HTML, so markup in
                    // the resource is styled.
                    programLabelTextView.text = getString(view, R.string.register_selected_program, programLabel).fromHtmlCompat()
                }
            }
        }

        bind(view.emitter.rfidState) { state ->
            if (state is Result2.Success) {
                // Pressing OK closes the whole activity, so a success ends the flow.
                view.context.createAlertDialog(
                    title = getString(view, R.string.new_rfid_success_title),
                    text = getString(view, R.string.new_rfid_success_message),
                    positiveButtonText = getString(view,R.string.ok),
                    onPositiveButtonPressed = {
                        closeActivity(view)
                    }
                )
            } else if (state is Result2.Failure) {
                // A 409 Conflict response is shown as a duplicate email message. Any other error
                // is logged and turned into readable text.
                if (state.error.hasHttpCode(HttpURLConnection.HTTP_CONFLICT)) {
                    // Handle duplicate email error
                    val coordinatorLayout = view.findViewById<CoordinatorLayout>(ViewIds.new_rfid_email_parent)
                    coordinatorLayout.showSnackbar(getString(view, R.string.new_rfid_duplicate_email))
                } else {
                    val coordinatorLayout = view.findViewById<CoordinatorLayout>(ViewIds.new_rfid_email_parent)
                    coordinatorLayout.showSnackbar(state.error.logError().describeError(view.context))
                }
            }

            // Show or hide loading progress based on state
            val loadingProgress = view.findViewById<View>(ViewIds.new_rfid_progress)
            // This runs for every state, so the progress indicator shows only while the state is
            // Pending. It hides again after Success or Failure.
            loadingProgress.setVisible(state is Result2.Pending)
        }

        // Set up submit button click listener
        val requestRfidButton = view.findViewById<CardView>(ViewIds.new_rfid_program_submit)
        // Each click runs the email check and the program check separately, so both errors can
        // show at once. The action is dispatched only when both pass.
        requestRfidButton.setOnClickListener {
            // Basic email validation
            if (!textOf(view.findViewById<AppCompatEditText>(ViewIds.new_rfid_email_edittext)).isValidEmail() || textOf(view.findViewById<AppCompatEditText>(ViewIds.new_rfid_email_edittext)).isBlank()) {
                view.findViewById<TextInputLayout>(ViewIds.new_rfid_email_textinput).run {
                    error = getString(view,R.string.new_rfid_invalid_email)
                }
            }

            if (selectedProgram == ProgramType.UfcKind) {
                val programWarningTextView = view.findViewById<TextView>(ViewIds.new_rfid_program_title_error)
                programWarningTextView.show()
            }

            // The email is re-read here, so the dispatched value is whatever the field holds at
            // click time.
            if (textOf(view.findViewById<AppCompatEditText>(ViewIds.new_rfid_email_edittext)).isValidEmail() && !textOf(view.findViewById<AppCompatEditText>(ViewIds.new_rfid_email_edittext)).isBlank()) {
                if (selectedProgram == ProgramType.UfcKind) {
                    //do nothing, user must select a program
                } else {
                    // Email is valid, dispatch the action
                    dispatchEvent(
                        view,
                        UserAction.RequestRFID(
                            email = textOf(view.findViewById<AppCompatEditText>(ViewIds.new_rfid_email_edittext)),
                            program = selectedProgram
                        )
                    )
                }
            }
        }

        view.findViewById<AppCompatEditText>(ViewIds.new_rfid_email_edittext).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Any edit clears the email error, so the error stays visible only until the user
            // types again.
            override fun afterTextChanged(text: Editable) {
                view.findViewById<TextInputLayout>(ViewIds.new_rfid_email_textinput).run {
                    error = ""
                    isErrorEnabled = false
                }
            }
        })

        view.findViewById<FrameLayout>(ViewIds.new_rfid_program).setOnClickListener {
            // The current selection is passed along, including UfcKind when nothing has been
            // chosen yet.
            view.openPremiumActivityForResult(ScreenFactory.ProgramSelection(selectedProgram))
        }
    }
}

/**
 * Starts NewRFIDActivity from the view's context with no extras.
 */
fun openNewRfidActivity(view: View) {
    val intent = Intent(view.context, NewRFIDActivity::class.java)
    view.context.startActivity(intent)
}

/** The binder of NewRFIDActivity. */
fun newRFID(view: View) = attachNewRfidForm(view)
