package app.data.history

import app.charging.HistoryKey
import app.charging.currentMonth
import app.charging.currentYear

/** This month, as the key of its charging history. */
fun currentMonth(): HistoryKey = HistoryKey(currentMonth, currentYear)
