package app.history

import java.text.DecimalFormat

/** The number format of the amounts in the history summary. */
val precision: DecimalFormat get() = decimalFormat
