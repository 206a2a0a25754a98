/*
 * Summarises a station's ratings as an integer count and a double average.
 */
package app.charging

data class StationRating(
    val count: Int,
    val average: Double
)
