package app.news

/**
 * The text of the info bar at the bottom of a screen.
 */
data class InfoBarMessage(val text: String)
