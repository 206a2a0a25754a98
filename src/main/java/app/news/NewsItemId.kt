package app.news

/**
 * Typed wrapper of a news item's id.
 */
data class NewsItemId(val id: String)
