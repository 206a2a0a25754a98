package app.history

import java.text.DecimalFormat

/** The numbers format of the history screens, under the name the summary uses. */
val precision: DecimalFormat get() = decimalFormat
