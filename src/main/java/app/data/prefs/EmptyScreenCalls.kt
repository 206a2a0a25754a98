package app.data.prefs

import app.api.ApiError
import common.RecyclerListView

/** The placeholder states of EmptyScreens.kt for the callers that pass the list first. */
object EmptyScreens {
    fun showErrorState(list: RecyclerListView, error: ApiError, isScrollable: Boolean = false, actionOnClick: () -> Unit) =
        list.showErrorState(error, isScrollable, actionOnClick)
}
