/*
 * Positional form of Date.format, taking the date as first argument.
 */
package app.util

import app.dates.format
import java.util.Date

fun formatDate(date: Date, pattern: String): String = date.format(pattern)
