package app.charging

import app.action.Action
import app.action.AppState
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import okhttp3.Response

/** The app's HTTP function, as the reducers receive it. */
typealias Http = (Request) -> Result<NetworkError, Response>

/** withUserToken and withOptionalToken (UserApi.kt) in the call form that takes the state first. */
fun withUserToken(state: AppState, action: (BearerToken) -> Pair<AppState, Loader<Action>>) = state.withUserToken(action)

fun withOptionalToken(state: AppState, action: (BearerToken?) -> Pair<AppState, Loader<Action>>) = state.withOptionalToken(action)
