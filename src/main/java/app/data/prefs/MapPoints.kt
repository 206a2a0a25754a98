package app.data.prefs

import com.google.android.gms.maps.model.LatLng

/* A map point's coordinates under the short names the map code reads. */

internal val LatLng.lat: Double get() = latitude
internal val LatLng.lon: Double get() = longitude
