/*
 * Groups consumption items, costs, optional prepaid data and an optional update time.
 */
package app.charging

data class History(
    val hasPrivateCharging: Boolean,
    val consumption: List<HistoryItem>,
    val updated: Long?,
    val costs: Costs,
    val prepaid: PrepaidInfo?,
)
