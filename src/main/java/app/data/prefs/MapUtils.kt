package app.data.prefs

/**
 * Keeps map, clusterManager and spotRenderer together so they can be passed as one value.
 */
internal data class MapUtils(
        val map: m9.c_2,
        val clusterManager: cc.c_2<StationItem>,
        val spotRenderer: StationClusterRenderer
)
