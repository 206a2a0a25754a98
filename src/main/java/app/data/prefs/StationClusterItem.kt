/*
 * Adapts a station to map clustering by exposing its latitude and longitude as the marker
 * position.
 */
package app.data.prefs

import app.charging.Station
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

data class StationClusterItem(val station: Station) : ClusterItem {
    override fun getPosition(): LatLng =
        LatLng(station.location.latitude, station.location.longitude)
}
