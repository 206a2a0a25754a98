package app.http

/**
 * Each component has its own type, and nothing here checks ranges or carries overflow.
 */
data class TimeQuadraple<A, B, C, D>(
    val days: A,
    val hours: B,
    val minutes: C,
    val seconds: D
)
