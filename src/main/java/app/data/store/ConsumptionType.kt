package app.data.store

import android.view.View

/** Which charging a history page shows: all of it, at public stations, or at home. */
enum class ConsumptionType { OVERALL, PUBLIC, PRIVATE }

/** The consumption type as the filter of a history page and of the month list. */
typealias HistoryFilter = ConsumptionType

/** Binds a history page of this type: the summary of the selected month. */
fun bindSummary(view: View, type: ConsumptionType) = view.historySummary(type)
