package app.http

/**
 * Each component has its own type, and nothing here checks ranges or carries overflow.
 */
data class TimeQuadruple<A, B, C, D>(
    val days: A,
    val hours: B,
    val minutes: C,
    val seconds: D
) {
    /** The parts by position, as the charging and history screens read them. */
    val first get() = days
    val second get() = hours
    val third get() = minutes
    val fourth get() = seconds
}
