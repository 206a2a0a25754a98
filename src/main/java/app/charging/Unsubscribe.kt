package app.charging

import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.network.execute
import okhttp3.Response

/**
 * Ends the push subscription of this device (the one Subscribe posted).
 */
fun unsubscribe(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, deviceId: String): Result<ApiError, Unit> =
    execute(Request.DeleteRequest(apiUrl("v4.3/devices/$deviceId/subscription"), authHeaders(token)), http)
