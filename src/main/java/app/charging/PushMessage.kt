/*
 * Turns Firebase push payloads into notification objects and gives each notification kind a
 * priority, a label and localized text. It also registers the device for pushes. reduceState
 * handles subscription actions and uses loadData to POST the Firebase token and device data,
 * turning the reply into a SubscribeFinished action. Finish actions store the result as load
 * state, then emit UpdateFirebaseToken so the token's sent flag follows the outcome.
 */
package app.charging

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import core.AuthorizationData
import app.network.execute
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.action.Action
import app.action.AppState
import app.action.SubscriptionAction
import app.http.Result2
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.jsonBody
import app.http.noIo
import app.http.singleIo
import app.http.toLoadState
import app.http.updateIfNeeded
import app.ui2.getStringResource
import sk.zse.drive.R
import app.charging.BearerToken as AuthToken
import app.charging.NotificationObject as ChargingNotification

/**
 * Ranks kinds from 0 for StationEvseType up to 4 for ProgramExceeded100; the when has no else, so
 * each new subtype must be given a rank here.
 */
fun NotificationType.priority(): Int {
    return when (this) {
        is NotificationType.StationEvseType -> 0
        is NotificationType.Unrecognized -> 1
        is NotificationType.StopCharging -> 2
        is NotificationType.ProgramExceeded90 -> 3
        is NotificationType.ProgramExceeded100 -> 4
    }
}

/**
 * Gives a fixed label per kind; Unrecognized yields "UNKNOWN".
 */
fun NotificationType.name(): String {
    return when (this) {
        is NotificationType.StationEvseType -> "CONNECTOR_AVAILABLE"
        is NotificationType.StopCharging -> "FINISH_CHARGING"
        is NotificationType.ProgramExceeded100 -> "B2B_PROGRAM_EXCEEDED_BY_100"
        is NotificationType.ProgramExceeded90 -> "B2B_PROGRAM_EXCEEDED_BY_90"
        is NotificationType.Unrecognized -> "UNKNOWN"
    }
}

/**
 * Both program-exceeded kinds use the same string resource, so their texts are identical.
 */
fun NotificationType.text(context: Context): String {
    return when (this) {
        is NotificationType.StationEvseType -> context.getStringResource(R.string.notification_free_connector)
        is NotificationType.Unrecognized -> context.getStringResource(R.string.notification_unknown)
        is NotificationType.StopCharging -> context.getStringResource(R.string.notification_stop_charging)
        is NotificationType.ProgramExceeded100 -> context.getString(R.string.notification_exceeded)
        is NotificationType.ProgramExceeded90 -> context.getString(R.string.notification_exceeded)
    }
}

/**
 * Builds the notification from the message's data map through toEventType.
 */
fun RemoteMessage.toStateMessage(): ChargingNotification =
    ChargingNotification(data.toEventType())

// Maps the push payload's "type" entry; anything not listed becomes Unrecognized
fun Map<String, String>.toEventType(): NotificationType =
    when (this["type"]) {
        "CONNECTOR_AVAILABLE" -> NotificationType.StationEvseType(this["stationID"]!!, this["evseID"]!!)
        "B2B_PROGRAM_EXCEEDED_BY_100" -> NotificationType.ProgramExceeded100
        "B2B_PROGRAM_EXCEEDED_BY_90" -> NotificationType.ProgramExceeded90
        "CHARGING_FINISHED" -> NotificationType.StopCharging
        else -> NotificationType.Unrecognized
    }

fun loadData(
    token: AuthToken,
    http: (Request) -> Result<NetworkError, okhttp3.Response>,
    firebaseToken: FirebaseToken,
    deviceId: String,
    authorizationData: AuthorizationData,
    message: (Result<ApiError, Unit>) -> Action
): Loader<Action> = singleIo {
    // The device id is placed in the path of the subscription endpoint.
    val url = apiUrl("v4.3/devices/${deviceId}/subscription")
    val body = jsonBody {
        // The token key is left out of the body entirely when the Firebase token value is null.
        firebaseToken.value?.let { putJson("token", it) }
        putJson("platform", authorizationData.platform)
        putJson("type", authorizationData.type)
        putJson("name", authorizationData.name)
    }
    val headers = authHeaders(token)
    // The outcome, success or ApiError, is handed to message so the loader ends with exactly one
    // action.
    val result = execute(Request.PostRequest(url, headers, body), http)
    message(result)
}

/**
 * Returns the new state with the loader to run next; only Subscribe starts a request, the other
 * branches copy state and emit at most one follow-up action.
 */
fun reduceState(
    http: (Request) -> Result<NetworkError, okhttp3.Response>,
    state: AppState,
    msg: SubscriptionAction
): Pair<AppState, Loader<Action>> =
    when (msg) {
        // Subscribes only once a Firebase token is known
        is SubscriptionAction.Subscribe -> state.withUserToken { token ->
            state.firebaseToken.value?.let {
                // updateIfNeeded gets a predicate that is always true, and its pair result is
                // split below into the stored load state and the returned loader.
                state.subscribePushNotifications.updateIfNeeded(
                    { true },
                    loadData(token, http, state.firebaseToken, state.deviceId, state.authorizationData()) {
                        SubscriptionAction.SubscribeFinished(it)
                    }
                ).let {
                    state.copy(subscribePushNotifications = it.first) to it.second
                }
            } ?: (state to noIo())
        }

        is SubscriptionAction.SubscribeFinished ->
            state.copy(subscribePushNotifications = msg.result.toLoadState()) to singleIo {
                // Sent becomes true only when the subscribe result loads as Success; a failed
                // subscribe marks the token unsent.
                SubscriptionAction.UpdateFirebaseToken(state.firebaseToken.copy(sent = msg.result.toLoadState() is Result2.Success))
            }

        is SubscriptionAction.UnsubscribeFinished ->
            state.copy(unsubscribePushNotifications = msg.result.toLoadState()) to singleIo {
                // Here a successful unsubscribe sets sent to false, while a failed one leaves sent
                // true.
                SubscriptionAction.UpdateFirebaseToken(state.firebaseToken.copy(sent = msg.result.toLoadState() !is Result2.Success))
            }

        is SubscriptionAction.UpdateFirebaseToken -> state.copy(firebaseToken = msg.token) to noIo()
    }
