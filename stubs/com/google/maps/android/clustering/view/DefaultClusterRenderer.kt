// Stand-in for the clustering library's DefaultClusterRenderer: puts the clusters that its
// ClusterManager hands it on the map as plain markers, one for a cluster (when shouldRenderAsCluster
// says so) or one per item, and calls the subclass hooks on each new marker's options. An item that
// keeps a marker of its own keeps the same marker (and icon) from one render to the next.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

open class DefaultClusterRenderer<T : ClusterItem>(
    context: Context,
    map: GoogleMap,
    private val clusterManager: ClusterManager<T>
) {
    private val itemMarkers = LinkedHashMap<T, Marker>()
    private val markerItems = HashMap<Marker, T>()
    private val markerClusters = HashMap<Marker, Cluster<T>>()

    protected open fun shouldRenderAsCluster(cluster: Cluster<T>): Boolean = cluster.size > 1

    protected open fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {}

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {}

    fun getMarker(item: T): Marker? = itemMarkers[item]

    fun getClusterItem(marker: Marker): T = markerItems.getValue(marker)

    fun getCluster(marker: Marker): Cluster<T>? = markerClusters[marker]

    internal fun itemOf(marker: Marker): T? = markerItems[marker]

    internal fun clusterOf(marker: Marker): Cluster<T>? = markerClusters[marker]

    internal fun render(clusters: List<Cluster<T>>) {
        markerClusters.keys.forEach { clusterManager.clusterMarkerCollection.remove(it) }
        markerClusters.clear()
        val single = LinkedHashSet<T>()
        for (cluster in clusters) {
            if (shouldRenderAsCluster(cluster)) {
                val options = MarkerOptions().position(cluster.position)
                onBeforeClusterRendered(cluster, options)
                markerClusters[clusterManager.clusterMarkerCollection.add(options)] = cluster
            } else {
                single += cluster.items
            }
        }
        for (item in itemMarkers.keys.toList()) {
            if (item !in single) {
                val marker = itemMarkers.remove(item)!!
                markerItems.remove(marker)
                clusterManager.markerCollection.remove(marker)
            }
        }
        for (item in single) {
            if (item in itemMarkers) continue
            val options = MarkerOptions().position(item.position)
            onBeforeClusterItemRendered(item, options)
            val marker = clusterManager.markerCollection.add(options)
            itemMarkers[item] = marker
            markerItems[marker] = item
        }
    }

    internal fun clear() = render(emptyList())
}
