package app.charging

/**
 * The profile of a device that is not logged in: its payment cards.
 */
data class UserProfile(val cards: List<Card>)
