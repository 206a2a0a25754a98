// Stand-in for the clustering library's ClusterManager. It keeps the items, groups them on a grid of
// 100 dp cells at the map's zoom when cluster() is called (and on every camera idle, as the map's
// idle listener), has the renderer put the groups on the map as markers, and, as the map's marker
// click listener, sends clicks on to the item or cluster click listener. Work is done at once, on the
// calling thread.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import kotlin.math.PI
import kotlin.math.floor

open class ClusterManager<T : ClusterItem>(context: Context, private val map: GoogleMap) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    fun interface OnClusterClickListener<T : ClusterItem> { fun onClusterClick(cluster: Cluster<T>): Boolean }
    fun interface OnClusterItemClickListener<T : ClusterItem> { fun onClusterItemClick(item: T): Boolean }

    /** The markers of one kind that this manager put on the map. */
    class MarkerCollection internal constructor(private val map: GoogleMap) {
        private val list = mutableListOf<Marker>()
        val markers: Collection<Marker>
            get() = list.toList()

        internal fun add(options: MarkerOptions): Marker = map.addMarker(options).also { list += it }

        internal fun remove(marker: Marker) {
            list.remove(marker)
            marker.remove()
        }

        internal fun clear() = list.toList().forEach { remove(it) }
    }

    /** Markers of single items. */
    val markerCollection = MarkerCollection(map)
    /** Markers of clusters. */
    val clusterMarkerCollection = MarkerCollection(map)

    private val items = LinkedHashSet<T>()
    private var renderer: DefaultClusterRenderer<T> = DefaultClusterRenderer(context, map, this)
    private var clusterClickListener: OnClusterClickListener<T>? = null
    private var itemClickListener: OnClusterItemClickListener<T>? = null

    val allItems: Collection<T>
        get() = items.toList()

    fun setRenderer(renderer: DefaultClusterRenderer<T>) {
        this.renderer.clear()
        this.renderer = renderer
    }

    fun addItem(item: T) = items.add(item)
    fun addItems(items: Collection<T>) = this.items.addAll(items)
    fun removeItem(item: T) = items.remove(item)
    fun clearItems() = items.clear()

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) { clusterClickListener = listener }
    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) { itemClickListener = listener }

    /** Groups the items by grid cell at the current zoom and renders the groups. */
    fun cluster() {
        val world = 256.0 * Math.pow(2.0, map.cameraPosition.zoom.toDouble())
        val groups = items.groupBy { item ->
            val x = (item.position.longitude + 180) / 360 * world
            val y = (1 - GoogleMap.mercator(item.position.latitude) / PI) / 2 * world
            Pair(floor(x / CELL_DP), floor(y / CELL_DP))
        }
        renderer.render(groups.values.map { StaticCluster(it) })
    }

    override fun onCameraIdle() = cluster()

    override fun onMarkerClick(marker: Marker): Boolean {
        renderer.clusterOf(marker)?.let { return clusterClickListener?.onClusterClick(it) ?: false }
        renderer.itemOf(marker)?.let { return itemClickListener?.onClusterItemClick(it) ?: false }
        return false
    }

    private companion object {
        const val CELL_DP = 100.0
    }
}
