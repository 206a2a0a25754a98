/*
 * Opens the session receipt as a PDF in whichever app handles that type, leaving no history entry;
 * if that throws for any reason, it opens an online document viewer URL that wraps the link
 * instead.
 */
package app.charging3

import android.content.Intent
import android.net.Uri
import android.view.View
import app.charging.HistoryItem
import androidx.core.content.ContextCompat
import app.ui2.openUrl

class ReceiptOpenListener(private val charging: HistoryItem, private val summaryView: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(charging.link), "application/pdf")
                flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            }.run {
                ContextCompat.startActivity(summaryView.context, this, null)
            }
        } catch (e: Throwable) {
            summaryView.run {
                context.openUrl("https://docs.google.com/gview?embedded=true&url=${charging.link}")
            }
        }
    }
}
