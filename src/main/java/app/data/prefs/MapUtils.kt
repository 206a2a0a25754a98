/*
 * Groups a map with its station cluster manager and renderer into one value.
 */
package app.data.prefs

import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterManager

internal data class MapUtils(
        val map: GoogleMap,
        val clusterManager: ClusterManager<StationClusterItem>,
        val spotRenderer: StationClusterRenderer
)
