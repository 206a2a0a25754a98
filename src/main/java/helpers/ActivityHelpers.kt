package helpers

import android.app.Activity
import android.view.View
import androidx.annotation.LayoutRes
import app.ui2.setContentLayout

fun Activity.setLayout(@LayoutRes layoutId: Int, builder: (View) -> Unit) = setContentLayout(layoutId, builder)

/** A string extra of the activity's intent. */
fun Activity.readPref(key: String): String? = intent.getStringExtra(key)
