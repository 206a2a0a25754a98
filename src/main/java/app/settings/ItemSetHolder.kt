/*
 * Shares an optional set of Gender values down the composition, null unless a provider supplies
 * one.
 */
package app.settings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import pickers.Gender

val itemSet: ProvidableCompositionLocal<Set<Gender>?> =
    staticCompositionLocalOf { null }
