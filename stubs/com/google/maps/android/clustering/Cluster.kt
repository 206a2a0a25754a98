// Stand-in for the clustering library's Cluster: items shown together, at their mean position.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface Cluster<T : ClusterItem> {
    val position: LatLng
    val items: Collection<T>
    val size: Int
}

internal class StaticCluster<T : ClusterItem>(override val items: List<T>) : Cluster<T> {
    override val position = LatLng(items.map { it.position.latitude }.average(), items.map { it.position.longitude }.average())
    override val size: Int get() = items.size
}
