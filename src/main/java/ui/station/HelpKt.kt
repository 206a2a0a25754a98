/*
 * Builds the help screen. Once the view is attached, it requests help data and renders the FAQ
 * list and a call-support button from the help state stream. A failed load shows an error state
 * whose retry sends the same start action, and the progress bar follows the Pending state.
 */
@file:JvmName("HelpKt")

package ui.station

import app.action.HelpAction
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.appOf
import base.dispatchEvent
import app.charging.Faq
import app.charging.Help
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.RecyclerListView
import app.http.Result2
import app.http.showAs
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.data.prefs.showErrorState
import sk.zse.drive.R
import app.ui2.getHostActivity
import app.ui2.showAlertDialog
import ui2.showIf
import app.ui2.string

/**
 * Turns one FAQ entry into a list item by filling the question and answer views of faq_item.
 */
fun faqItem(faq: Faq) = R.layout.faq_item.showAs {
  findViewById<TextView>(ViewIds.question).text = faq.question
  findViewById<TextView>(ViewIds.answer).text = faq.answer
}

fun View.help() = whenAttached {
  findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { getHostActivity().finish() }
  // Starts loading; the result comes back through helpState, which the bind call below observes.
  dispatchEvent(HelpAction.GetHelpStart)
  // Success renders the data (asserted non-null with !!). Failure shows an error state in the list
  // with a retry. Any other state leaves the list as it is.
  bind(appOf().helpState()) { state ->
    when (state) {
      is Result2.Success -> show(state.value.data!!)
      is Result2.Failure -> findViewById<RecyclerListView>(ViewIds.faq_recycler)
        .showErrorState(state.error) { dispatchEvent(HelpAction.GetHelpStart) }
      else -> Unit
    }
    // Runs after every state, so the spinner is hidden again once a Success or Failure arrives.
    findViewById<ProgressBar>(ViewIds.progress).showIf(state is Result2.Pending)
  }
}

/**
 * Fills the FAQ list and reveals the FAB; the FAB's dialog captures this Help, so it shows its
 * description and dials its phone number.
 */
private fun View.show(help: Help) {
  findViewById<RecyclerListView>(ViewIds.faq_recycler).setItems(help.faq.map { faqItem(it) })
  findViewById<FloatingActionButton>(ViewIds.fab).show()
  findViewById<FloatingActionButton>(ViewIds.fab).setOnClickListener {
    // The dial intent is started only if some activity resolves it; otherwise the positive click
    // does nothing.
    context.showAlertDialog(
      title = string(R.string.help_call_support),
      message = help.description,
      positiveButton = string(R.string.help_call),
      negativeButton = string(R.string.cancel),
      onPositiveClick = {
        val intent = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:${help.phone}"))
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
        else Unit
      }
    )
  }
}

/**
 * Opens HelpActivity using this view's context.
 */
fun View.openHelp() {
  context.startActivity(Intent(context, HelpActivity::class.java))
}
