package app.ui2

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Sets the activity's content to layoutId and runs builder on the layout's root view, which binds
 * the screen to it.
 */
fun Activity.setContentLayout(@LayoutRes layoutId: Int, builder: (View) -> Unit) {
    setContentView(layoutId)
    builder(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
}

fun Activity.setLayout(@LayoutRes layoutId: Int, builder: (View) -> Unit) = setContentLayout(layoutId, builder)

/**
 * Screen helpers that take the activity as an argument.
 */
object ActivityLayoutHelper {
    fun setContent(activity: Activity, @LayoutRes layoutId: Int, builder: (View) -> Unit) = activity.setContentLayout(layoutId, builder)

    fun screenHeight(activity: Activity): Int = activity.screenHeight()

    fun getScreenHeight(activity: Activity): Int = activity.screenHeight()

    fun isPlayServicesAvailable(activity: Activity): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

    /** Shows the platform's dialog for a Play services error code, when it has one. */
    fun showPlayServicesError(activity: Activity, errorCode: Int) {
        GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 0)?.show()
    }
}
