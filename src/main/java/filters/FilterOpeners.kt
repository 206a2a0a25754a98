package filters

import android.app.Activity
import app.connector.ui.openFilterActivity

/** Opens the filter screen from the map, the activity given first. */
fun openFilter(activity: Activity) = activity.openFilterActivity()
