package app.action

import android.net.Uri
import app.charging.ChargingRequests
import app.charging.PhotoRepository
import app.charging.StationRepository
import app.charging.TermsRepository
import app.charging.reduceState
import app.charging.reduceStationState
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.news.InvoiceRepository
import app.news.SnackBarRepository
import java.io.File
import okhttp3.Response

// Hands each action to the reducer of its feature and returns the new state with the follow-up work.
fun reduce(
    mediumStore: (File, Uri) -> Unit,
    mediumOrientation: (Uri) -> Int,
    httpMultiPart: (Request) -> Result<NetworkError, Response>,
    http: (Request) -> Result<NetworkError, Response>,
    state: AppState,
    message: Action
): Pair<AppState, Loader<Action>> = when (message) {
    is UserAction -> reduceState(http, state, message)
    is CarAction -> reduceState(http, state, message)
    is InboxAction -> reduceState(http, state, message)
    is SubscriptionAction -> reduceState(http, state, message)
    is ChargingEvent -> ChargingRequests.reduceState(http, state, message)
    is TermsEvents -> TermsRepository.reduceState(http, state, message)
    is StationAction -> StationRepository.reduceState(http, state, message)
    is StationListAction -> reduceStationState(http, state, message)
    is HelpAction -> reduceState(http, state, message)
    is NewsAction -> app.news.updateState(http, state, message)
    is PhotoAction -> PhotoRepository.uploadPhoto(httpMultiPart, state, message, mediumStore, mediumOrientation)
    is InvoiceAction -> InvoiceRepository.reduceState(http, state, message)
    is SnackBarMessage -> SnackBarRepository.reduceState(state, message)
}
