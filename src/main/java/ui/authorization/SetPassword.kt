/*
 * Runs a four-digit PIN screen that sets a new PIN, changes the stored PIN or cancels it, driven
 * by the module-level pinTypeSubject. startSetPasswordActivity serializes the requested PinType
 * into the intent, and setPasswordView parses it back, closing the screen if it is missing.
 * Otherwise it observes the subject and re-renders on every state. Keypad and back buttons never
 * touch the view directly: appendDigit and deleteLastDigit read the current state and push an
 * edited copy. The observer then advances the step, or checks the PIN once a list reaches four
 * digits. A match saves or clears the stored PIN and finishes, while a mismatch shakes the
 * indicators and resets after 500 ms.
 */
package ui.authorization

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import app.action.UserAction
import app.base.AppHelpers
import app.base.AppHelpers.dispatchEvent
import app.base.dispatchEvent
import app.base.AuthMode
import app.base.AuthStateHolder
import app.charging.clearUserPassword
import app.charging.getUserPassword
import app.charging.setUserPassword
import app.http.whenAttached
import app.ui2.finishActivity
import app.ui2.getExtraString
import app.ui2.getSecuredPreferences
import app.ui2.getString
import app.ui2.shake
import app.ui2.showToast
import sk.zse.drive.R.id as ViewIds
import io.reactivex.subjects.BehaviorSubject

// Current state of the PIN entry screen; each change re-renders the view
internal val pinTypeSubject = BehaviorSubject.create<PinType>()

/**
 * Paints every indicator with the same drawable, so all four turn green or red together once a
 * full PIN has been judged.
 */
fun setIndicatorImages(
    lIndicatorImages: List<ImageView>,
    drawable: Int
) =lIndicatorImages.forEach { img -> img.setImageResource(drawable) }

// Takes the current state once and emits it with the last digit of the active PIN removed
fun deleteLastDigit(pinSubject: BehaviorSubject<PinType>) {
    // On a BehaviorSubject, take(1) gets the cached state and then completes, so each call edits
    // exactly once. If the subject has no value yet, it waits for the first emission instead.
    // dropLast(1) on an empty list gives an empty list, so pressing back with no digits re-emits
    // an unchanged state. Example: [1,2,3] becomes [1,2].
    pinSubject.take(1).subscribe { x ->
        pinSubject.onNext(
            when (x) {
                is PinType.New -> PinType.New(
                    when (val pin = x.pin) {
                        is NewPin.First -> pin.copy(firstPin = pin.firstPin.dropLast(1))
                        is NewPin.Second -> pin.copy(secondPin = pin.secondPin.dropLast(1))
                    }
                )
                is PinType.Change -> PinType.Change(
                    when (val pin = x.pin) {
                        is ChangePin.OldPass -> pin.copy(oldPin = pin.oldPin.dropLast(1))
                        is ChangePin.First -> pin.copy(firstPin = pin.firstPin.dropLast(1))
                        is ChangePin.Second -> pin.copy(secondPin = pin.secondPin.dropLast(1))
                    }
                )
                is PinType.Cancel -> {
                    val pin = x.pin
                    // A cancel request has only the Pin shape, whose oldPin holds the digits typed
                    // so far.
                    when (pin) {
                        is CancelAuthorization.Pin -> PinType.Cancel(
                            pin.copy(oldPin = pin.oldPin.dropLast(1))
                        )
                    }
                }
            }
        )
    }
}

/**
 * Wraps the requested state in PinTypeWrapper and serializes it with the shared Gson instance, so
 * the new activity receives it as a single string extra.
 */
fun startSetPasswordActivity(rootView: View, pinType: PinType) {
    rootView.context.startActivity(
        Intent(
            rootView.context,
            SetPasswordActivity::class.java
        ).apply {
            // This key must match, character for character, the one read by setPasswordView;
            // otherwise parsing yields null and the screen closes at once.
            putExtra(
                "AUTHETIFICATION_TYPE",
                AppHelpers.gson.toJson(PinTypeWrapper(pinType))
            )
        })
}

// Takes the current state once and emits it with the digit appended to the active PIN
fun appendDigit(pinSubject: BehaviorSubject<PinType>, number: Int) {
    // For a List<Int>, plus appends one element, so firstPin [4,7] with number 0 becomes [4,7,0].
    // No length limit is applied here; the four-digit steps come from the render observer reacting
    // when a list reaches exactly four.
    pinSubject.take(1).subscribe { x ->
        pinSubject.onNext(
            when (x) {
                is PinType.New -> PinType.New(
                    when (val pin = x.pin) {
                        is NewPin.First -> pin.copy(firstPin = pin.firstPin + number)
                        is NewPin.Second -> pin.copy(secondPin = pin.secondPin + number)
                    }
                )
                is PinType.Change -> PinType.Change(
                    when (val pin = x.pin) {
                        is ChangePin.OldPass -> pin.copy(oldPin = pin.oldPin + number)
                        is ChangePin.First -> pin.copy(firstPin = pin.firstPin + number)
                        is ChangePin.Second -> pin.copy(secondPin = pin.secondPin + number)
                    }
                )
                is PinType.Cancel -> {
                    val pin = x.pin
                    // Same single-shape cancel state as in deleteLastDigit; only oldPin grows.
                    when (pin) {
                        is CancelAuthorization.Pin -> PinType.Cancel(
                            pin.copy(oldPin = pin.oldPin + number)
                        )
                    }
                }
            }
        )
    }
}

/**
 * Fills the first n indicators with the grey circle and leaves the rest as the empty indicator,
 * where n is the list length. Example: a two-digit list fills indicators 1 and 2 and leaves 3 and
 * 4 empty.
 */
private fun updateIndicators(
    it: View,
    sizePin: List<Int>
) {
    it.findViewById<ImageView>(ViewIds.passIndicator1)
        .setImageResource(if (sizePin.size >= 1) sk.zse.drive.R.drawable.circle_grey else sk.zse.drive.R.drawable.pass_indicator)

    it.findViewById<ImageView>(ViewIds.passIndicator2)
        .setImageResource(if (sizePin.size >= 2) sk.zse.drive.R.drawable.circle_grey else sk.zse.drive.R.drawable.pass_indicator)

    it.findViewById<ImageView>(ViewIds.passIndicator3)
        .setImageResource(if (sizePin.size >= 3) sk.zse.drive.R.drawable.circle_grey else sk.zse.drive.R.drawable.pass_indicator)

    // The condition is written the other way round, but the mapping is the same: four or more
    // digits gives grey.
    it.findViewById<ImageView>(ViewIds.passIndicator4)
        .setImageResource(if (sizePin.size < 4) sk.zse.drive.R.drawable.pass_indicator else sk.zse.drive.R.drawable.circle_grey)
}

/**
 * Sends the new-PIN flow back to its first entry, discarding both attempts after a mismatch.
 */
private fun resetNewPin() = pinTypeSubject.onNext(PinType.New(NewPin.First(emptyList())))

/**
 * Carries the verified old PIN into the first new-PIN entry. The casts throw unless the state
 * passed in is Change with an OldPass pin, which holds for the state captured when the old PIN
 * matched.
 */
private fun advanceToNewPin(pinType: PinType) = pinTypeSubject.onNext(
    PinType.Change(
        ChangePin.First(
            ((pinType as PinType.Change).pin as ChangePin.OldPass).oldPin,
            emptyList()
        )
    )
)

/**
 * Clears a wrong old-PIN attempt while staying on the old-PIN step.
 */
private fun resetOldPin() =
    pinTypeSubject.onNext(PinType.Change(ChangePin.OldPass(emptyList())))

/**
 * Keeps the verified old PIN but clears both new entries, so a mismatched repeat returns to the
 * first new-PIN entry rather than to the old-PIN check.
 */
private fun retryNewPin(pinType: PinType) = pinTypeSubject.onNext(
    PinType.Change(
        ChangePin.First(
            ((pinType as PinType.Change).pin as ChangePin.Second).oldPin,
            emptyList()
        )
    )
)

/**
 * Clears a wrong attempt in the cancel flow.
 */
private fun resetCancelPin() = pinTypeSubject.onNext(PinType.Cancel(CancelAuthorization.Pin(emptyList())))

@Keep
fun setPasswordView(v: View) {
    // The block's receiver is kept as disposer so that the subject subscription below is bound to
    // it through observeWhileAttached.
    v.whenAttached { val disposer = this
        // Stays null whenever the extra is absent or cannot be parsed.
        var pinType: PinTypeWrapper? = null
        // The four indicators in display order, used for bulk green or red colouring.
        val lIndicatorImages = listOf(
            v.findViewById<ImageView>(ViewIds.passIndicator1),
            v.findViewById(ViewIds.passIndicator2),
            v.findViewById(ViewIds.passIndicator3),
            v.findViewById(ViewIds.passIndicator4)
        )

        // runCatching discards any parsing exception, leaving pinType null, which leads to
        // finishActivity below.
        runCatching {
            pinType = AppHelpers.gson.fromJson(
                v.getExtraString("AUTHETIFICATION_TYPE"),
                PinTypeWrapper::class.java
            )
        }

        // Both the wrapper and its inner state must be present, since Gson can build a wrapper
        // whose field was absent in the JSON.
        if (pinType?.pinType != null) {
            // Read once when the view attaches; the change and cancel flows compare typed PINs
            // against this value.
            val savedPin = v.context.getSecuredPreferences().getUserPassword()

            // Every emitted state sets the title, subtitle and indicators. When a list reaches
            // four digits, the handler either pushes the next step into the same subject or judges
            // the PIN.
            disposer.observeWhileAttached(pinTypeSubject) { _, pin ->
                when (pin) {
                    is PinType.New -> {
                        v.findViewById<TextView>(ViewIds.passTitle).text =
                            v.getString(sk.zse.drive.R.string.pass_new_title)
                        when (val target = pin.pin) {
                            is NewPin.First -> {
                                v.findViewById<TextView>(ViewIds.passSubtitle).text =
                                    v.getString(sk.zse.drive.R.string.pass_set_pass)
                                updateIndicators(v, target.firstPin)
                                // The indicators are updated first, so the fourth dot shows before
                                // the next step empties the list. Example: [1,2,3,4] becomes
                                // Second([1,2,3,4], []).
                                if (target.firstPin.size == 4) {
                                    pinTypeSubject.onNext(
                                        PinType.New(
                                            NewPin.Second(
                                                target.firstPin,
                                                emptyList()
                                            )
                                        )
                                    )
                                }
                            }
                            is NewPin.Second -> {
                                v.findViewById<TextView>(ViewIds.passSubtitle).text =
                                    v.getString(sk.zse.drive.R.string.pass_repeat_pass)
                                updateIndicators(v, target.secondPin)
                                if (target.secondPin.size == 4) {
                                    // List equality is element by element, so only the same digits
                                    // in the same order match.
                                    if (target.secondPin == target.firstPin) {
                                        v.context.showToast(v.getString(sk.zse.drive.R.string.pass_save))
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_green
                                        )
                                        // The PIN is stored and the auth mode set to Secure before
                                        // the profile update is dispatched and the screen closes.
                                        v.context.getSecuredPreferences().setUserPassword(target.secondPin)
                                        AuthStateHolder.authState.onNext(AuthMode.Secure)
                                        v.dispatchEvent(UserAction.UpdateProfile)
                                        v.finishActivity()
                                    } else {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_red
                                        )
                                        v.findViewById<LinearLayout>(ViewIds.passIndicators).shake()
                                        // The 500 ms delay keeps the red indicators and the shake
                                        // visible before the flow restarts from the first entry.
                                        v.postDelayed({ resetNewPin() }, 500L)
                                    }
                                }
                            }
                        }
                    }
                    is PinType.Change -> {
                        v.findViewById<TextView>(ViewIds.passTitle).text =
                            v.getString(sk.zse.drive.R.string.pass_change_title)
                        when (val target = pin.pin) {
                            is ChangePin.OldPass -> {
                                v.findViewById<TextView>(ViewIds.passSubtitle).text =
                                    v.getString(sk.zse.drive.R.string.pass_set_pass_old)
                                updateIndicators(v, target.oldPin)
                                if (target.oldPin.size == 4) {
                                    // The typed old PIN must equal the stored one read at attach
                                    // time.
                                    if (target.oldPin == savedPin) {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_green
                                        )
                                        // Shows green for 500 ms, then moves on using the state
                                        // captured in this render, which is still OldPass.
                                        v.postDelayed(
                                            { advanceToNewPin(pin) },
                                            500L
                                        )
                                    } else {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_red
                                        )
                                        v.findViewById<LinearLayout>(ViewIds.passIndicators).shake()
                                        // After 500 ms only the old-PIN entry is cleared.
                                        v.postDelayed({ resetOldPin() }, 500L)
                                    }
                                }
                            }
                            is ChangePin.First -> {
                                v.findViewById<TextView>(ViewIds.passSubtitle).text =
                                    v.getString(sk.zse.drive.R.string.pass_set_pass_new)
                                updateIndicators(v, target.firstPin)
                                if (target.firstPin.size == 4) {
                                    // Both the verified old PIN and the first new entry are
                                    // carried into the repeat step.
                                    pinTypeSubject.onNext(
                                        PinType.Change(
                                            ChangePin.Second(
                                                target.oldPin,
                                                target.firstPin,
                                                emptyList()
                                            )
                                        )
                                    )
                                }
                            }
                            is ChangePin.Second -> {
                                v.findViewById<TextView>(ViewIds.passSubtitle).text =
                                    v.getString(sk.zse.drive.R.string.pass_set_pass_new_repeat)
                                updateIndicators(v, target.secondPin)
                                if (target.secondPin.size == 4) {
                                    // The repeat must match the first new entry exactly, digit by
                                    // digit.
                                    if (target.secondPin == target.firstPin) {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_green
                                        )
                                        v.context.showToast(v.getString(sk.zse.drive.R.string.pass_save))
                                        // The new PIN replaces the stored one, the mode is set to
                                        // Secure, and then the screen closes.
                                        v.context.getSecuredPreferences().setUserPassword(target.secondPin)
                                        AuthStateHolder.authState.onNext(AuthMode.Secure)
                                        v.finishActivity()
                                    } else {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_red
                                        )
                                        v.findViewById<LinearLayout>(ViewIds.passIndicators).shake()
                                        // A mismatch keeps the old PIN, so the user only retypes
                                        // the new one twice.
                                        v.postDelayed({ retryNewPin(pin) }, 500L)
                                    }
                                }
                            }
                        }
                    }
                    is PinType.Cancel -> {
                        // The cancel flow reuses the old-PIN prompt as its subtitle.
                        v.findViewById<TextView>(ViewIds.passSubtitle).text =
                            v.getString(sk.zse.drive.R.string.pass_set_pass_old)
                        v.findViewById<TextView>(ViewIds.passTitle).text =
                            v.getString(sk.zse.drive.R.string.pass_cancel)
                        when (val target = pin.pin) {
                            is CancelAuthorization.Pin -> {
                                updateIndicators(v, target.oldPin)
                                if (target.oldPin.size == 4) {
                                    // Removing the PIN requires the currently stored PIN.
                                    if (target.oldPin == savedPin) {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_green
                                        )
                                        v.context.showToast(v.getString(sk.zse.drive.R.string.pass_cancel_text))
                                        // The stored PIN is cleared and a profile update
                                        // dispatched before the screen closes.
                                        v.context.getSecuredPreferences().clearUserPassword()
                                        v.dispatchEvent(UserAction.UpdateProfile)
                                        v.finishActivity()
                                    } else {
                                        setIndicatorImages(
                                            lIndicatorImages,
                                            sk.zse.drive.R.drawable.circle_red
                                        )
                                        v.findViewById<LinearLayout>(ViewIds.passIndicators).shake()
                                        // After 500 ms the cancel attempt is emptied for another
                                        // try.
                                        v.postDelayed({ resetCancelPin() }, 500L)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without a usable request the screen closes; the keypad listeners below are still
            // attached.
            v.finishActivity()
        }

        // Button at position i enters digit i
        listOf(
            v.findViewById<LinearLayout>(ViewIds.number0),
            v.findViewById(ViewIds.number1),
            v.findViewById(ViewIds.number2),
            v.findViewById(ViewIds.number3),
            v.findViewById(ViewIds.number4),
            v.findViewById(ViewIds.number5),
            v.findViewById(ViewIds.number6),
            v.findViewById(ViewIds.number7),
            v.findViewById(ViewIds.number8),
            v.findViewById(ViewIds.number9)
        ).forEachIndexed { index, it ->
            it.setOnClickListener { appendDigit(pinTypeSubject, index) }
        }

        // The back key removes the last digit of whichever list the current step is filling.
        v.findViewById<LinearLayout>(ViewIds.back).setOnClickListener {
            deleteLastDigit(
                pinTypeSubject
            )
        }
    }
}
