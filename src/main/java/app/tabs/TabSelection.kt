/*
 * Wraps TabLayout's listener so callers supply only a selection lambda.
 */
package app.tabs

import com.google.android.material.tabs.TabLayout

/** Runs action with each tab the user selects. */
fun TabLayout.onTabSelected(action: (TabLayout.Tab) -> Unit) {
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = action(tab)
        override fun onTabUnselected(tab: TabLayout.Tab) {}
        // Reselecting the current tab does not run action again.
        override fun onTabReselected(tab: TabLayout.Tab) {}
    })
}
