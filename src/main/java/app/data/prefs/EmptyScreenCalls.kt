package app.data.prefs

import app.api.ApiError
import common.RecyclerListView

/** The error placeholder of EmptyScreens.kt, with the list passed as an argument. */
object EmptyScreens {
    fun showErrorState(list: RecyclerListView, error: ApiError, isScrollable: Boolean = false, actionOnClick: () -> Unit) =
        list.showErrorState(error, isScrollable, actionOnClick)
}
