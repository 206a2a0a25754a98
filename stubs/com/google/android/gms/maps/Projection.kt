// Stand-in for the maps SDK's Projection: only the region the map shows.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.VisibleRegion

class Projection internal constructor(val visibleRegion: VisibleRegion)
