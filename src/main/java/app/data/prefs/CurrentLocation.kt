/*
 * Wraps a geographic location that may be absent in a single value.
 */
package app.data.prefs

import app.charging.GeoLocation

data class CurrentLocation(val location: GeoLocation?)
