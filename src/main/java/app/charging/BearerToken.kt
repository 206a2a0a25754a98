package app.charging

/**
 * The bearer token the backend issues to a device or a logged-in user.
 */
data class BearerToken(val value: String)
