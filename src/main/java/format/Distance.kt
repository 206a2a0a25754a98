package format

import java.util.Locale

/**
 * A distance for people: whole metres below a kilometre (850 m), kilometres with one decimal up
 * to 10 km (1.2 km), whole kilometres beyond (12 km).
 */
fun formatDistance(meters: Number): String {
    val m = meters.toDouble()
    return when {
        m < 1000 -> "${m.toInt()} m"
        m < 10_000 -> String.format(Locale.getDefault(), "%.1f km", m / 1000)
        else -> "${(m / 1000).toInt()} km"
    }
}
