package app.time

/**
 * A point in time in epoch milliseconds.
 */
data class Timestamp(val millis: Long)

fun now() = Timestamp(System.currentTimeMillis())

/** A duration in milliseconds. */
val Int.minutes: Long get() = this * 60_000L

fun Timestamp.isOlderThan(duration: Long) = now().millis - millis > duration
