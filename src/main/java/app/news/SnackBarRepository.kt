package app.news

import app.action.Action
import app.action.AppState
import app.action.SnackBarMessage
import app.http.Loader
import app.http.noIo

/**
 * The info bar at the bottom of the screens: one message shown until dismissed.
 */
object SnackBarRepository {
    fun reduceState(state: AppState, msg: SnackBarMessage): Pair<AppState, Loader<Action>> = when (msg) {
        is SnackBarMessage.ShowSnackBar -> state.copy(snackBarState = InfoBarState.Defined(InfoBarMessage(msg.text))) to noIo()
        is SnackBarMessage.Dismiss -> state.copy(snackBarState = InfoBarState.Hidden) to noIo()
    }
}
