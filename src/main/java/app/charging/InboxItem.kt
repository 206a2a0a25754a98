/*
 * Holds one inbox message with its cover, timestamp, title and content; the three action fields
 * may be null.
 */
package app.charging

data class InboxItem(
    val cover: String,
    val id: ItemId,
    val datetime: Long,
    val title: String,
    val content: String,
    val actionTitle: String?,
    val action: String?,
    val actionMessage: String?
)
