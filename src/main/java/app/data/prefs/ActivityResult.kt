package app.data.prefs

import android.content.Intent

/** An activity result as onActivityResult receives it, handed on to the screen's binding. */
data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
