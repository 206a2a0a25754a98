package views

import android.view.View
import app.ui2.getHostActivity

/** Goes back as the system back button does. */
fun View.goBack() = getHostActivity().onBackPressedDispatcher.onBackPressed()
