/*
 * Draws station markers on a Google map from custom layouts. One IconGenerator holds a cluster
 * view and another a single-pin view. Each render rewrites the image and text inside that shared
 * view and turns it into a bitmap icon. Because the views are reused, every render must set all of
 * its fields before makeIcon. Any cluster of two or more stations is drawn as a group.
 */
package app.data.prefs

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import sk.zse.drive.R.id as ViewIds
import app.ui2.getDrawable
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import sk.zse.drive.R

internal class StationClusterRenderer(
    private val context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<StationClusterItem>,
) :
    DefaultClusterRenderer<StationClusterItem>(context, map, clusterManager) {

    private val groupIconGenerator: IconGenerator = IconGenerator(context)
    private val pinIconGenerator: IconGenerator = IconGenerator(context)

    private val groupImage: ImageView
    private val groupCountView: TextView
    private val pinImage: ImageView

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val groupView = layoutInflater.inflate(R.layout.cluster, null)
        val pinView = layoutInflater.inflate(R.layout.pin, null)

        groupIconGenerator.setContentView(groupView)
        // Removing the generator's default background leaves only the inflated layout in the icon.
        groupIconGenerator.setBackground(null)
        pinIconGenerator.setContentView(pinView)
        pinIconGenerator.setBackground(null)

        groupImage = groupView.findViewById(ViewIds.cluster_image)
        groupCountView = groupView.findViewById<AppCompatTextView>(ViewIds.grouped_count)
        pinImage = pinView.findViewById(ViewIds.pin_image)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<StationClusterItem>, markerOptions: MarkerOptions) {
        groupCountView.text = cluster.items.size.toString()

        // Grey when every station in the cluster has zero available, red otherwise; for example,
        // availabilities 0 and 0 give grey, and 0 and 2 give red.
        groupImage.setImageDrawable(
            groupImage.getDrawable(
                if (cluster.items.all { it.station.available == 0 }) R.drawable.ic_pin_group_grey else R.drawable.ic_pin_group_red)
        )
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(groupIconGenerator.makeIcon()))
    }

    override fun onBeforeClusterItemRendered(clusterItem: StationClusterItem, markerOptions: MarkerOptions) {
        pinImage.setImageDrawable(pinImage.getDrawable(clusterItem.station.iconRes))
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pinIconGenerator.makeIcon()))
    }

    /**
     * Groups as soon as two stations share a cluster; a single station is drawn as its own pin.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<StationClusterItem>) = cluster.size > 1

}
