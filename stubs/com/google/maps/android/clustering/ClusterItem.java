// Stand-in for the clustering library's ClusterItem: a thing with a place on the map. Written in Java
// so that Kotlin code both overrides getPosition() and reads it as item.position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
