/*
 * One news entry with id, Long timestamp, title, content and category.
 */
package app.news

data class NewsItem(
    val id: NewsItemId,
    val datetime: Long,
    val title: String,
    val content: String,
    val type: NewsCategory
)
