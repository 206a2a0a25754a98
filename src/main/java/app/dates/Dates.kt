package app.dates

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * Dates as the screens show them. Times are epoch milliseconds, shown in the device's time zone
 * and language.
 */

const val DATE_PATTERN = "dd.MM.yyyy"
const val DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm"

fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/** A moment as date and time, e.g. 05.03.2024 14:07. */
fun Long.format(): String = toDate().format(DATE_TIME_PATTERN)

fun Long.toDate(): Date = Date(this)

fun Long.toFullDate(): String = format()

object DateFormatter {
    fun format(date: Date, pattern: String): String = date.format(pattern)

    /** A day, e.g. 05.03.2024. */
    fun formatDate(millis: Long): String = millis.toDate().format(DATE_PATTERN)
}
