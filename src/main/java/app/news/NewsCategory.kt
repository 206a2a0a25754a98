package app.news

/**
 * parseNews maps any type string outside these constants to OTHER.
 */
enum class NewsCategory {
    OTHER, TECHNICAL,
}
