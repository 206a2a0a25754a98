package app.charging

import java.util.Calendar

/** This month, 1 to 12, and this year, read when asked. */
val currentMonth: Int get() = Calendar.getInstance().get(Calendar.MONTH) + 1
val currentYear: Int get() = Calendar.getInstance().get(Calendar.YEAR)
