package ui.authorization

import android.view.View

/** The PIN screen started from a view, in the receiver form the profile calls. */
fun View.startSetPasswordActivity(pinType: PinType) = startSetPasswordActivity(this, pinType)
