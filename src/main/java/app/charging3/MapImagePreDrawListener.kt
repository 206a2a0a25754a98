/*
 * Loads the summary map image once layout has happened, for views that had no size when bound. On
 * its first pre-draw it loads the image if either dimension is nonzero, then unregisters itself so
 * it runs only once; returning true lets the draw go ahead.
 */
package app.charging3

import android.view.View
import android.view.ViewTreeObserver
import app.charging.HistoryItem
import com.facebook.drawee.view.SimpleDraweeView
import sk.zse.drive.R
import app.ui2.getString
import app.ui2.loadImage
import ui2.mapImageUrl
import ui2.pxToDp
import app.ui2.screenWidth
import ui2.sizeInPx

class MapImagePreDrawListener(private val summaryView: View, private val charging: HistoryItem) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean = summaryView.run {
        if (width != 0 || height != 0) {
            findViewById<SimpleDraweeView>(R.id.charge_summary_map_image).loadImage(
                mapImageUrl(
                    charging.station.location.latitude,
                    charging.station.location.longitude,
                    getString(R.string.geo_api_key)
                ), null,
                sizeInPx((screenWidth().pxToDp() * 0.6666666666666666).toInt())
            )
        }

        // Removing a listener from an observer that is no longer alive throws, hence the check.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(this@MapImagePreDrawListener)
        }

        true
    }
}
