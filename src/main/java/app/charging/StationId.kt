package app.charging

/**
 * Typed wrapper of the backend's id, so ids of different things can't be mixed up.
 */
data class StationId(val id: String)
