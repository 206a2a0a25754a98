package extensions

import android.view.View
import app.ui2.showToast

fun View.showViewToast(message: String?) = showToast(message.orEmpty())
