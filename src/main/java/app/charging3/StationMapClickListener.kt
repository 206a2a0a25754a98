/*
 * Opens the map at the charging station's coordinates, labelled with its name, whichever view was
 * tapped.
 */
package app.charging3

import android.view.View
import app.charging.HistoryItem
import ui2.openMap

class StationMapClickListener(private val summaryView: View, private val charging: HistoryItem) : View.OnClickListener {
    override fun onClick(view: View?) {
        summaryView.run {
            openMap(context, charging.station.location.latitude, charging.station.location.longitude, charging.station.name)
        }
    }
}
