/*
 * Named place with coordinates, address text and a viewport from PlacesViewport.
 */
package app.charging

import app.charging.PlacesViewport as Viewport

data class Place(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val formattedAddress: String,
    val viewPort: Viewport
)
