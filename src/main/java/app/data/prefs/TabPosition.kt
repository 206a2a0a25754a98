/*
 * Wraps a tab index so it can travel as JSON in an intent extra.
 */
package app.data.prefs

data class TabPosition(
    val tab:Int
)
