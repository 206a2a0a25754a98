package app.charging

/*
 * Preferences.kt stores the session and the charging state wrapped, so the sealed value sits under
 * one field of a plain object.
 */
data class SessionWrapper(val state: SessionState)

data class ChargingStatusWrapper(val charging: ChargingState)
