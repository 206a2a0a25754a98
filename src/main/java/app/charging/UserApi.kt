/*
 * Wraps the charging backend's user endpoints and folds their results into AppState. Each request
 * builder, such as registerDevice or fetchUser, puts one HTTP call into a singleIo loader. That
 * loader turns the response, read by one of the parse functions at the end, into a UserAction.
 * reduceState is the reducer: a request action stores its slot's new state and returns the loader,
 * and the matching Finish action stores the result, may change the session, and often queues a
 * Reset action that puts the slot back to Idle. withUserToken and withOptionalToken take the
 * bearer token from the current session, so the session kind decides whether a request is sent.
 */
package app.charging

import android.content.Context
import android.os.Build
import app.action.Action
import app.action.StationListAction
import app.action.AppState
import app.action.UserAction
import com.google.gson.Gson
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.network.execute
import app.network.executeJson
import app.network.executeJsonWithStatus
import app.ui.getStringResource
import app.http.Result2
import app.http.JsonNode as Json
import app.http.JsonBuilder
import app.http.Loader
import app.http.after
import app.action.SubscriptionAction
import app.http.NetworkError
import app.http.DataState
import app.http.Request
import app.http.Result
import app.http.listIo as batchIo
import app.http.child
import app.http.getBoolean
import app.http.getBooleanOrNull
import app.http.getInt
import app.http.getListOrNull
import app.http.getLong
import app.http.getString
import app.http.getStringOrNull
import app.http.isNotNull
import app.http.jsonBody
import app.http.reloadIfNeeded as loadIfNeeded
import app.http.noIo
import app.http.startRefresh as refresh
import app.http.withResult as refreshed
import app.http.reloadIfFlag as reload
import app.http.withResultFlag as reloaded
import app.http.singleIo
import app.http.toEither as toDataState
import app.http.toJsonBody
import app.http.toLoadState as toRefreshableState
import app.http.updateIfNeeded as updateIf
import app.http.updateIfNeeded
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.RequestBody
import okhttp3.Response
import sk.zse.drive.R
import app.charging.BearerToken as Token
import app.charging.LoginType as UserLoginType
import app.charging.ProgramPricing as Pricing
import app.charging.UserProfile as UnloggedUser
import core.Address
import core.AuthorizationData
import core.RegisterUser

/**
 * Shared Gson instance; only registerDevice uses it, to turn AuthorizationData into the JSON
 * request body.
 */
private val gson = Gson()

/**
 * Posts the device description to the devices endpoint with deviceHeaders and no Authorization
 * header; the "bearer" field of the reply becomes the Token inside AuthenticateDeviceFinished,
 * which reduceState stores as the NotLogged session token.
 */
fun registerDevice(http: (Request) -> Result<NetworkError, Response>, authorizationData: AuthorizationData): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/devices")
    val json = gson.toJson(authorizationData)
    val body = toJsonBody(json)
    val headers = deviceHeaders()
    val result = executeJson(Request.PostRequest(url, headers, body), http, ::parseToken)
    UserAction.AuthenticateDeviceFinished(result)
}

/**
 * The message parameter lets one GET of the me endpoint serve GetProfile, UpdateProfile and
 * RefreshProfile, each wrapping the parsed User in its own Finish action so reduceState can merge
 * it differently.
 */
fun fetchUser(token: Token, http: (Request) -> Result<NetworkError, Response>, message: (Result<ApiError, User>) -> Action): Loader<Action> = singleIo {
    val result = executeJson(Request.GetRequest(apiUrl("v4.3/me"), authHeaders(token)), http, ::parseUser)
    message(result)
}

fun registerUser(http: (Request) -> Result<NetworkError, Response>, userData: RegisterUser, token: Token?): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/register")
    // With a token the request carries both user-agent and a Bearer Authorization header; with a
    // null token it is still sent, with the user-agent header only.
    val headers = token?.let {
        headersOf("user-agent", "Android", "Authorization", "Bearer " + token.value)
    } ?: headersOf("user-agent", "Android")
    val body = userData.toRegisterBody()
    val result = executeJson(Request.PostRequest(url, headers, body), http, ::parseRegisterUser)
    UserAction.RegisterFinish(result)
}

/**
 * Asks for an RFID card for the given email; the program is sent as its programCode text, so for
 * example DcKind goes out as "FLAT".
 */
fun addRfidCard(http: (Request) -> Result<NetworkError, Response>, token: Token, email: String, program: ProgramType): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/me/rfid")
    val body = jsonBody {
        putJson("email", email)
        putJson("program", program.programCode())
    }
    val headers = authHeaders(token)
    // No parser is passed here, unlike executeJson, so RequestRFIDFinish receives the result of
    // execute as it comes.
    val result = execute(Request.PostRequest(url, headers, body), http)
    UserAction.RequestRFIDFinish(result)
}

/**
 * Posts the old and new password to the reset path of the me endpoint; the Finish action is
 * followed by ResetChangePassword in reduceState.
 */
fun changePassword(token: Token, http: (Request) -> Result<NetworkError, Response>, oldPass: String, newPassword: String): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/me/password/reset")
    val body = jsonBody {
        putJson("oldPassword", oldPass)
        putJson("newPassword", newPassword)
    }
    val headers = authHeaders(token)
    val result = execute(Request.PostRequest(url, headers, body), http)
    UserAction.ChangePasswordFinished(result)
}

/**
 * Builds the JSON body shared by registration (POST) and profile editing (PUT in updateUserData).
 * Required fields are always written, while every nullable field is written only when it is
 * non-null, so a missing value leaves its key out of the body instead of sending null.
 */
fun RegisterUser.toRegisterBody(): RequestBody {
    val user = this
    return jsonBody {
        putJson("hasElectricVehicle", user.hasElectricVehicle)
        putJson("invoice", user.invoice.toString())
        putJson("program", user.program)
        putJson("email", user.email)
        putJson("type", user.type)
        putJson("phone", user.phone)
        put("termsAndConditions", user.termsAndConditions)
        put("privacyPolicy", user.privacyPolicy)
        user.firstName?.let {
            putJson("firstName", it)
        }
        user.gender?.let {
            putJson("gender", it)
        }
        user.lastName?.let {
            putJson("lastName", it)
        }
        user.organization?.let {
            putJson("organization", it)
        }
        user.bid?.let {
            putJson("bid", it)
        }
        user.vat?.let {
            putJson("vat", it)
        }
        user.taxID?.let {
            putJson("taxID", it)
        }
        user.license?.let {
            // The JSON key here is "licence" and the birthdate key below is "birthDate"; the keys
            // differ from the property names, so keep them as they are when renaming properties.
            putJson("licence", it)
        }
        user.birthdate?.let {
            putJson("birthDate", it)
        }
        user.carID?.let {
            putJson("carID", it)
        }
        user.newsletterConsent?.let {
            put("newsletterConsent", it)
        }
        user.marketingConsent?.let { consent ->
            putJson("marketingConsent", JsonBuilder().apply {
                put("marketingGeneral", consent.marketingGeneral)
                put("marketingPersonal", consent.marketingPersonal)
                put("marketingResearch", consent.marketingResearch)
            }.toString())
        }
        val address = user.address
        // The main address is written on every call with no null check; its number is the only
        // optional part and is left out when null, as in the delivery address below.
        putJson("address", JsonBuilder().apply {
            putJson("zip", address.zip)
            putJson("city", address.city)
            putJson("code", address.code)
            putJson("country", address.country)
            putJson("street", address.street)
            address.number?.let {
                putJson("number", it)
            }
        }.toString())
        // The delivery address block appears only when the user gave one; its field layout mirrors
        // the main address above.
        user.deliveryAddress?.let { deliveryAddress ->
            putJson("deliveryAddress", JsonBuilder().apply {
                putJson("zip", deliveryAddress.zip)
                putJson("city", deliveryAddress.city)
                putJson("code", deliveryAddress.code)
                putJson("country", deliveryAddress.country)
                putJson("street", deliveryAddress.street)
                deliveryAddress.number?.let {
                    putJson("number", it)
                }
            }.toString())
        }
    }
}

/**
 * Same GET of the me endpoint as fetchUser, but read through parseUnloggedUser, which keeps only
 * the card list.
 */
fun fetchUnloggedUser(token: Token, http: (Request) -> Result<NetworkError, Response>, message: (Result<ApiError, UnloggedUser>) -> Action): Loader<Action> = singleIo {
    val result = executeJson(Request.GetRequest(apiUrl("v4.3/me"), authHeaders(token)), http, ::parseUnloggedUser)
    message(result)
}

/**
 * Deletes a payment card; cardId is appended to the path as given, and an empty JSON body goes
 * with the DELETE.
 */
fun deleteCard(http: (Request) -> Result<NetworkError, Response>, token: Token, cardId: String): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/payment/cards/" + cardId)
    val body = jsonBody { }
    val headers = authHeaders(token)
    val result = execute(Request.DeleteRequest(url, headers, body), http)
    UserAction.UnregisterCardFinish(result)
}

/**
 * Deletes a registered device by id, built the same way as deleteCard; the Finish action makes
 * reduceState reload the device list.
 */
fun deleteDevice(http: (Request) -> Result<NetworkError, Response>, token: Token, deviceId: String): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/devices/" + deviceId)
    val body = jsonBody { }
    val headers = authHeaders(token)
    val result = execute(Request.DeleteRequest(url, headers, body), http)
    UserAction.UnregisterDeviceFinish(result)
}

/**
 * Each branch returns the new AppState paired with the loader to run next; noIo() is paired
 * wherever nothing follows. Request actions use the slot state and loader that updateIfNeeded and
 * its relatives hand back as a pair. Finish actions store their result and either queue follow-up
 * actions through singleIo or batchIo or stop.
 */
fun reduceState(http: (Request) -> Result<NetworkError, Response>, state: AppState, msg: UserAction): Pair<AppState, Loader<Action>> = when (msg) {
    is UserAction.Start -> {
        // authorizationData() builds the registration payload from the stored deviceId and the
        // device's build info; the returned pair's first part is the new authorization slot and
        // its second part the loader.
        val update = state.authorization.updateIfNeeded(cmd = registerDevice(http, state.authorizationData()))
        state.copy(authorization = update.first) to update.second
    }
    is UserAction.AuthenticateDeviceFinished -> {
        // On success the batch runs ResetAuthorization, then SetNotLogged, then StationListAction.DeviceRegistered.
        // ResetAuthorization sets authorization back to Idle right after the result was stored. On failure
        // only ResetAuthorization follows, so the session is not touched.
        state.copy(authorization = msg.result.toRefreshableState()) to if (msg.result is Result.Value) {
            batchIo {
                listOf(UserAction.ResetAuthorization, UserAction.SetNotLogged((msg.result as Result.Value).value), StationListAction.DeviceRegistered)
            }
        } else {
            singleIo { UserAction.ResetAuthorization }
        }
    }
    is UserAction.ResetAuthorization -> state.copy(authorization = Result2.Idle) to noIo()
    is UserAction.SetNotLogged -> state.copy(session = SessionState.NotLogged(msg.token, emptyList())) to noIo()
    is UserAction.Register -> {
        // msg.token may be null, in which case registerUser sends the request without an
        // Authorization header.
        val update = state.register.updateIfNeeded(cmd = registerUser(http, msg.user, msg.token))
        state.copy(register = update.first) to update.second
    }
    is UserAction.RegisterFinish -> state.copy(register = msg.result.toRefreshableState()) to singleIo { UserAction.ResetRegister }
    is UserAction.ResetRegister -> state.copy(register = Result2.Idle) to noIo()
    is UserAction.Login -> {
        // The login type decides both the endpoint suffix and the body fields inside
        // loginWithType.
        val update = state.login.updateIfNeeded(cmd = loginWithType(http, msg.type))
        state.copy(login = update.first) to update.second
    }
    is UserAction.LoginFinish -> {
        // AppState.login declares a non-null token, but a social sign-in answers without one.
        @Suppress("UNCHECKED_CAST") val login = msg.result.toRefreshableState() as Result2<ApiError, DataState<Pair<Token, LoginResult>>>
        // applyChargeResult makes the session Logged only for a password login that returned a
        // token. GetProfile is queued after every LoginFinish, success or failure, and it runs
        // through withUserToken, so with an EmptyState session it does nothing.
        state.copy(session = state.session.applyChargeResult(msg.result), login = login) to batchIo {
            listOf(UserAction.GetProfile)
        }
    }
    is UserAction.ClearData -> AppState(deviceId = state.deviceId, session = state.session, firebaseToken = state.firebaseToken) to noIo()
    is UserAction.GetProfile -> state.withUserToken { token ->
        val update = state.profile.updateIfNeeded(cmd = fetchUser(token, http, UserAction::GetProfileFinish))
        state.copy(profile = update.first) to update.second
    }
    is UserAction.GetProfileFinish -> {
        // The profile slot takes the result, and the session's user is replaced only when the
        // session is Logged and the fetch succeeded (see resolveChargeState).
        val user = msg.result.toRefreshableState()
        state.copy(session = resolveChargeState(msg.result.toRefreshableState(), state), profile = user) to noIo()
    }
    is UserAction.ResetUser -> state.copy(profile = Result2.Idle) to noIo()
    is UserAction.UpdateProfile -> state.withUserToken { token ->
        val cmd = fetchUser(token, http, UserAction::UpdateProfileFinish)
        // Unlike GetProfile this goes through reload, an alias of reloadIfFlag, with the flag set
        // to true. Its result comes back as UpdateProfileFinish, and EditProfileFinish,
        // ChangeProgramFinished, ActionUsed and UnregisterCardFinish all queue this action.
        val update = state.profile.reload(cmd, true)
        state.copy(profile = update.first) to update.second
    }
    is UserAction.UpdateProfileFinish -> {
        // reloaded is an alias of withResultFlag; it merges the new result into the existing
        // profile slot instead of replacing the slot outright as GetProfileFinish does.
        val user = state.profile.reloaded(result = msg.result)
        state.copy(session = resolveChargeState(msg.result.toRefreshableState(), state), profile = user) to noIo()
    }
    is UserAction.RefreshProfile -> state.withUserToken { token ->
        val update = state.profile.refresh(fetchUser(token, http, UserAction::RefreshProfileFinish))
        state.copy(profile = update.first) to update.second
    }
    is UserAction.RefreshProfileFinish -> {
        val user = state.profile.refreshed(result = msg.result)
        // The session changes only on Success, for example when a refresh fails, the Logged
        // session keeps its previous user while the profile slot records the failure through
        // refreshed.
        state.copy(session = if (msg.result.toRefreshableState() is Result2.Success) {
            resolveChargeState(msg.result.toRefreshableState(), state)
        } else {
            state.session
        }, profile = user) to noIo()
    }
    is UserAction.Logout -> state.withUserToken { token ->
        val update = state.logout.loadIfNeeded(loader = logout(http, token, state.firebaseToken))
        // The device's push subscription ends while the user's token is still valid.
        state.copy(logout = update.first) to update.second.after { SubscriptionAction.UnsubscribeFinished(unsubscribe(http, token, state.deviceId)) }
    }
    is UserAction.LogoutFinished -> {
        // toDataState is an alias of toEither; the logout slot takes this form, while most other
        // slots here use toRefreshableState.
        val logout = msg.result.toDataState()
        // On success the session drops to EmptyState and two actions follow; on failure the
        // session is kept and an empty batch is returned, so nothing more runs.
        state.copy(session = if (msg.result is Result.Value) SessionState.EmptyState else state.session, logout = logout) to batchIo {
            if (msg.result is Result.Value) {
                // ClearSession replaces the whole AppState with a new one that carries over only
                // deviceId and firebaseToken, unlike ClearData, which also keeps the session;
                // ResetUser then sets profile to Idle.
                listOf(UserAction.ClearSession, UserAction.ResetUser)
            } else {
                emptyList()
            }
        }
    }
    is UserAction.ClearSession -> AppState(deviceId = state.deviceId, firebaseToken = state.firebaseToken) to noIo()
    is UserAction.ChangePassword -> state.withUserToken { token ->
        val update = state.resetPassword.updateIfNeeded(cmd = changePassword(token, http, msg.oldPass, msg.newPass))
        // Uses the session token; with an EmptyState session withUserToken returns the state
        // unchanged and no request is sent.
        state.copy(resetPassword = update.first) to update.second
    }
    is UserAction.ChangePasswordFinished -> state.copy(resetPassword = msg.result.toRefreshableState()) to singleIo { UserAction.ResetChangePassword }
    is UserAction.ResetChangePassword -> state.copy(resetPassword = Result2.Idle) to noIo()
    is UserAction.ForgotPassword -> state.withOptionalToken { token ->
        val update = state.forgotPassword.updateIfNeeded(cmd = forgotPassword(token, http, msg.email))
        // withOptionalToken lets a password reminder be requested with no session at all, in which
        // case forgotPassword gets a null token.
        state.copy(forgotPassword = update.first) to update.second
    }
    is UserAction.ForgotPasswordFinished -> state.copy(forgotPassword = msg.result.toRefreshableState()) to singleIo { UserAction.ResetForgotPassword }
    is UserAction.ResetForgotPassword -> state.copy(forgotPassword = Result2.Idle) to noIo()
    is UserAction.EditProfile -> state.withUserToken { token ->
        val update = state.updateProfile.updateIfNeeded(cmd = updateUserData(token, http, msg.user))
        // The edited RegisterUser is sent as a PUT through updateUserData, reusing the
        // registration body layout.
        state.copy(updateProfile = update.first) to update.second
    }
    is UserAction.EditProfileFinish -> state.copy(updateProfile = msg.result.toRefreshableState()) to batchIo {
        // Both follow-ups are queued whether the edit succeeded or failed: the profile is fetched
        // again through UpdateProfile and the edit slot goes back to Idle.
        listOf(UserAction.UpdateProfile, UserAction.ResetEditProfile)
    }
    is UserAction.ResetEditProfile -> state.copy(updateProfile = Result2.Idle) to noIo()
    is UserAction.ChangeProgram -> state.withUserToken { token ->
        val update = state.changeProgram.updateIfNeeded(cmd = updateProgram(token, http, msg.program))
        // The new program is sent as its programCode text by updateProgram.
        state.copy(changeProgram = update.first) to update.second
    }
    is UserAction.ChangeProgramFinished -> state.copy(changeProgram = msg.result.toRefreshableState()) to batchIo {
        // As with profile edits, the profile is fetched again so the changed program shows up, and
        // then the slot resets.
        listOf(UserAction.UpdateProfile, UserAction.ResetChangeProgram)
    }
    is UserAction.ResetChangeProgram -> state.copy(changeProgram = Result2.Idle) to noIo()
    is UserAction.GetUnLoggedProfile -> state.withUserToken { token ->
        val update = state.unloggedProfile.updateIfNeeded(cmd = fetchUnloggedUser(token, http, UserAction::GetUnLoggedProfileFinish))
        // Both NotLogged and Logged sessions supply a token here; the result is stored in the slot
        // without touching the session.
        state.copy(unloggedProfile = update.first) to update.second
    }
    is UserAction.GetUnLoggedProfileFinish -> state.copy(unloggedProfile = msg.result.toRefreshableState()) to noIo()
    is UserAction.UpdateUnLoggedProfile -> state.withUserToken { token ->
        val cmd = fetchUnloggedUser(token, http, UserAction::UpdateUnLoggedProfileFinish)
        // Same flag-driven reload as UpdateProfile, applied to the card-only profile.
        val update = state.unloggedProfile.reload(cmd, true)
        state.copy(unloggedProfile = update.first) to update.second
    }
    is UserAction.UpdateUnLoggedProfileFinish -> {
        val unloggedUser = state.unloggedProfile.reloaded(result = msg.result)
        // applyUnloggedResult copies the fetched cards into the session only when it is NotLogged.
        state.copy(session = state.session.applyUnloggedResult(msg.result), unloggedProfile = unloggedUser) to noIo()
    }
    is UserAction.RefreshUnLoggedProfile -> state.withUserToken { token ->
        val update = state.unloggedProfile.refresh(fetchUnloggedUser(token, http, UserAction::RefreshUnLoggedProfileFinish))
        // Refresh variant of the card-only fetch, handled by RefreshUnLoggedProfileFinish with the
        // same session rule as the update.
        state.copy(unloggedProfile = update.first) to update.second
    }
    is UserAction.RefreshUnLoggedProfileFinish -> {
        val unloggedUser = state.unloggedProfile.refreshed(result = msg.result)
        state.copy(session = state.session.applyUnloggedResult(msg.result), unloggedProfile = unloggedUser) to noIo()
    }
    is UserAction.GetCountries -> {
        // The country list needs no token, so this runs in any session state.
        val update = state.countries.updateIfNeeded(cmd = fetchCountries(http))
        state.copy(countries = update.first) to update.second
    }
    is UserAction.GetCountriesFinished -> state.copy(countries = msg.result.toRefreshableState()) to noIo()
    is UserAction.UseAction -> state.withUserToken { token ->
        val update = state.actions.updateIfNeeded(cmd = sendAction(http, token, msg.action))
        state.copy(actions = update.first) to update.second
    }
    is UserAction.ActionUsed -> state.copy(actions = msg.result.toRefreshableState()) to batchIo {
        // Queued whatever the result, so the profile is fetched again even after a failed action.
        listOf(UserAction.UpdateProfile, UserAction.ResetUseAction)
    }
    is UserAction.ResetUseAction -> state.copy(actions = Result2.Idle) to noIo()
    is UserAction.GetDevices -> state.withUserToken { token ->
        val update = state.devices.updateIf({ true }, fetchDevices(http, token))
        state.copy(devices = update.first) to update.second
    }
    is UserAction.DevicesFinish -> state.copy(devices = msg.result.toRefreshableState()) to noIo()
    is UserAction.UnregisterDevice -> state.withUserToken { token ->
        val update = state.unregisterDevice.updateIfNeeded(cmd = deleteDevice(http, token, msg.deviceId))
        state.copy(unregisterDevice = update.first) to update.second
    }
    is UserAction.UnregisterDeviceFinish -> state.copy(unregisterDevice = msg.result.toRefreshableState()) to batchIo {
        // After deleting a device the list is fetched again and the slot is reset, whether the
        // delete succeeded or not.
        listOf(UserAction.GetDevices, UserAction.ResetUnregisterDevice)
    }
    is UserAction.ResetUnregisterDevice -> state.copy(unregisterDevice = Result2.Idle) to noIo()
    is UserAction.GetUserPrograms -> state.withOptionalToken { token ->
        val update = state.programs.updateIfNeeded(cmd = fetchPrograms(http, token))
        state.copy(programs = update.first) to update.second
    }
    is UserAction.UserProgramsFinish -> state.copy(programs = msg.result.toRefreshableState()) to noIo()
    is UserAction.UnregisterCard -> state.withUserToken { token ->
        val update = state.unregisterCard.updateIfNeeded(cmd = deleteCard(http, token, msg.cardId))
        // Card deletion needs a session token; UnregisterCardFinish then fetches the cards again
        // through both profile updates.
        state.copy(unregisterCard = update.first) to update.second
    }
    is UserAction.UnregisterCardFinish -> state.copy(unregisterCard = msg.result.toRefreshableState()) to batchIo {
        // The profile updates re-fetch the cards, of a NotLogged session and of a logged user.
        listOf(UserAction.ResetUnregisterCard, UserAction.UpdateUnLoggedProfile, UserAction.UpdateProfile)
    }
    is UserAction.ResetUnregisterCard -> state.copy(unregisterCard = Result2.Idle) to noIo()
    is UserAction.RequestRFID -> state.withUserToken { token ->
        val update = state.requestRDIF.updateIfNeeded(cmd = addRfidCard(http, token, msg.email, msg.program))
        // The slot is named requestRDIF in AppState; it tracks the RFID card request sent by
        // addRfidCard.
        state.copy(requestRDIF = update.first) to update.second
    }
    is UserAction.RequestRFIDFinish -> state.copy(requestRDIF = msg.result.toRefreshableState()) to singleIo { UserAction.ResetRequestRFID }
    is UserAction.ResetRequestRFID -> state.copy(requestRDIF = Result2.Idle) to noIo()
    is UserAction.DisableAccount -> state.withUserToken { token ->
        val update = state.disableAccount.updateIfNeeded(cmd = disableAccount(http, token, msg.password))
        // The password is sent to the disable-account endpoint; unlike most slots, the Finish
        // action here queues no reset, and ResetDisableAccount must be sent on its own.
        state.copy(disableAccount = update.first) to update.second
    }
    is UserAction.DisableAccountFinish -> state.copy(disableAccount = msg.result.toRefreshableState()) to noIo()
    UserAction.ResetDisableAccount -> state.copy(disableAccount = Result2.Idle) to noIo()
}

// Puts the freshly loaded user into a logged-in session; any other session stays as it is.
private fun resolveChargeState(userState: Result2<ApiError, DataState<User>>, state: AppState): SessionState {
    // Example: a Success holding a user while the session is NotLogged returns the NotLogged
    // session unchanged, and a Failure leaves any session as it is.
    return if (userState is Result2.Success && state.session is SessionState.Logged) {
        (state.session as SessionState.Logged).copy(user = userState.value.data!!)
    } else {
        state.session
    }
}

/**
 * Yields Logged only for a Value whose token is non-null and whose result is UserLogin. Example: a
 * Google sign-in answered with status 201 carries a token and a GoogleLogin, so the session is
 * returned unchanged, as it is for any Failure or null token.
 */
fun SessionState.applyChargeResult(result: Result<ApiError, Pair<Token?, LoginResult>>): SessionState {
    return when (result) {
        is Result.Failure -> this
        is Result.Value -> {
            val loginResult = result.value.second
            val token = result.value.first
            if (token != null) {
                when (loginResult) {
                    is LoginResult.UserLogin -> SessionState.Logged(token, loginResult.user)
                    is LoginResult.GoogleLogin, is LoginResult.FacebookLogin -> this
                }
            } else {
                this
            }
        }
    }
}

/**
 * Only a NotLogged session takes the fetched cards; EmptyState and Logged sessions are returned
 * unchanged even on success.
 */
fun SessionState.applyUnloggedResult(result: Result<ApiError, UnloggedUser>): SessionState {
    return when (result) {
        is Result.Failure -> this
        is Result.Value -> when (this) {
            is SessionState.EmptyState -> this
            is SessionState.NotLogged -> copy(cards = result.value.cards)
            is SessionState.Logged -> this
        }
    }
}

/**
 * PUT to the me endpoint with the same body that registration uses; the raw result goes to
 * EditProfileFinish.
 */
fun updateUserData(token: Token, http: (Request) -> Result<NetworkError, Response>, userData: RegisterUser): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/me")
    val body = userData.toRegisterBody()
    val headers = authHeaders(token)
    val result = execute(Request.PutRequest(url, headers, body), http)
    UserAction.EditProfileFinish(result)
}

/**
 * Posts one action name to the action endpoint; the raw result becomes ActionUsed.
 */
fun sendAction(http: (Request) -> Result<NetworkError, Response>, token: Token, action: String): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/action")
    val body = jsonBody {
        putJson("action", action)
    }
    val headers = authHeaders(token)
    val result = execute(Request.PostRequest(url, headers, body), http)
    UserAction.ActionUsed(result)
}

/**
 * A null token gives empty headers rather than auth headers; the reply is read by parsePrograms.
 */
fun fetchPrograms(http: (Request) -> Result<NetworkError, Response>, token: Token?): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/program")
    val headers = token?.let { authHeaders(it) } ?: headersOf()
    val result = executeJson(Request.GetRequest(url, headers), http, ::parsePrograms)
    UserAction.UserProgramsFinish(result)
}

// Runs the action with the session's token; without a session the state stays unchanged.
fun AppState.withUserToken(action: (Token) -> Pair<AppState, Loader<Action>>): Pair<AppState, Loader<Action>> {
    // NotLogged and Logged both supply a token, so token-only requests also run for a registered
    // device with no signed-in user.
    return when (val session = session) {
        is SessionState.EmptyState -> this to noIo()
        is SessionState.NotLogged -> action(session.token)
        is SessionState.Logged -> action(session.token)
    }
}

/**
 * Keeps only digits and dots, for example "0.25 €/kWh" becomes "0.25"; a comma is removed as well,
 * so "12,50" becomes "1250".
 */
fun String.stripNonNumeric(): String = replace("[^\\d.]".toRegex(), "")

/**
 * Sends the chosen program's code to the program path of the me endpoint; the result becomes
 * ChangeProgramFinished.
 */
fun updateProgram(token: Token, http: (Request) -> Result<NetworkError, Response>, program: ProgramType): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/me/program")
    val body = jsonBody {
        putJson("program", program.programCode())
    }
    val headers = authHeaders(token)
    val result = execute(Request.PostRequest(url, headers, body), http)
    UserAction.ChangeProgramFinished(result)
}

/**
 * Posts the user's password to disable the account; the raw result goes to DisableAccountFinish.
 */
fun disableAccount(http: (Request) -> Result<NetworkError, Response>, token: Token, password: String): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/me/disable-account")
    val body = jsonBody {
        putJson("password", password)
    }
    val headers = authHeaders(token)
    val result = execute(Request.PostRequest(url, headers, body), http)
    UserAction.DisableAccountFinish(result)
}

/**
 * The token comes from withOptionalToken and may be null; it is handed to authHeaders as it is.
 */
fun forgotPassword(token: Token?, http: (Request) -> Result<NetworkError, Response>, email: String): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/me/password/forgot")
    val body = jsonBody {
        putJson("email", email)
    }
    val headers = authHeaders(token)
    val result = execute(Request.PostRequest(url, headers, body), http)
    UserAction.ForgotPasswordFinished(result)
}

/**
 * The last field is the manufacturer and model joined by a single space, the same text that
 * deviceHeaders sends as Device-Name.
 */
fun AppState.authorizationData(): AuthorizationData = AuthorizationData(deviceId, "ANDROID", "RELEASE", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" "))

/**
 * The GET carries no headers argument, so the country list is fetched without a token.
 */
fun fetchCountries(http: (Request) -> Result<NetworkError, Response>): Loader<Action> = singleIo {
    val result = executeJson(Request.GetRequest(apiUrl("v4.3/countries")), http, ::parseCountry)
    UserAction.GetCountriesFinished(result)
}

/**
 * Lists the devices registered to the token; the reply is read by parseDevices.
 */
fun fetchDevices(http: (Request) -> Result<NetworkError, Response>, token: Token): Loader<Action> = singleIo {
    val result = executeJson(Request.GetRequest(apiUrl("v4.3/devices"), authHeaders(token)), http, ::parseDevices)
    UserAction.DevicesFinish(result)
}

/**
 * Maps each program kind to its display string resource, picking the prepaid variant when
 * isPrepaid is set. UfcKind ignores isPrepaid. OTHER joins a prefix and the name with a space, so
 * OTHER("GOLD") with isPrepaid false yields " GOLD" with a leading space.
 */
fun ProgramType.programLabel(context: Context, isPrepaid: Boolean = false): String {
    return when (this) {
        is ProgramType.UfcKind -> {
            getStringResource(context, R.string.became_premium_program_not_registered)
        }
        is ProgramType.AcKind -> {
            getStringResource(context, if (isPrepaid) {
                R.string.became_premium_program_eco_prepaid
            } else {
                R.string.became_premium_program_eco
            })
        }
        is ProgramType.ParkingKind -> {
            getStringResource(context, if (isPrepaid) {
                R.string.became_premium_program_partner_prepaid
            } else {
                R.string.became_premium_program_partner
            })
        }
        is ProgramType.ReservationKind -> {
            getStringResource(context, if (isPrepaid) {
                R.string.became_premium_program_partner_plus_prepaid
            } else {
                R.string.became_premium_program_partner_plus
            })
        }
        is ProgramType.DcKind -> {
            getStringResource(context, if (isPrepaid) {
                R.string.became_premium_program_flat_prepaid
            } else {
                R.string.became_premium_program_flat
            })
        }
        is ProgramType.OTHER -> {
            val prepaidPrefix = if (isPrepaid) getStringResource(context, R.string.became_premium_program_prepaid)
            else ""
            "$prepaidPrefix $name"
        }
    }
}

/**
 * Gives the backend code for each kind; it reverses parseProgramType for the five named kinds.
 * Every OTHER gives "OTHER" whatever its name, so OTHER("GOLD") is sent as "OTHER".
 */
fun ProgramType.programCode(): String = when (this) {
    is ProgramType.UfcKind -> {
        "NOT_REGISTERED"
    }
    is ProgramType.AcKind -> {
        "ECO"
    }
    is ProgramType.ParkingKind -> {
        "PARTNER"
    }
    is ProgramType.ReservationKind -> {
        "PARTNER+"
    }
    is ProgramType.DcKind -> {
        "FLAT"
    }
    is ProgramType.OTHER -> {
        "OTHER"
    }
}

// Like withUserToken, but runs the action without a token when there is no session.
fun AppState.withOptionalToken(action: (optToken: Token?) -> Pair<AppState, Loader<Action>>): Pair<AppState, Loader<Action>> {
    // An EmptyState session passes null, so callers such as ForgotPassword and GetUserPrograms
    // still send their request.
    return when (val session = session) {
        is SessionState.EmptyState -> action.invoke(null)
        is SessionState.NotLogged -> action.invoke(session.token)
        is SessionState.Logged -> action.invoke(session.token)
    }
}

/**
 * Matching is exact and case-sensitive: "PARTNER_PLUS" and "PARTNER+" both give ReservationKind,
 * while "eco" or any other unknown text is kept inside OTHER rather than rejected.
 */
fun String.parseProgramType(): ProgramType {
    return when (this) {
        "ECO" -> {
            ProgramType.AcKind
        }
        "NOT_REGISTERED" -> {
            ProgramType.UfcKind
        }
        "PARTNER" -> {
            ProgramType.ParkingKind
        }
        "PARTNER+", "PARTNER_PLUS" -> {
            ProgramType.ReservationKind
        }
        "FLAT" -> {
            ProgramType.DcKind
        }
        else -> {
            ProgramType.OTHER(this)
        }
    }
}

/**
 * Starts from an empty header set and adds only the platform and device name; registerDevice and
 * loginWithType send these instead of auth headers.
 */
fun deviceHeaders(): Headers = headersOf().newBuilder()
    .add("Device-Platform", "ANDROID")
    .add("Device-Name", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" "))
    .build()

/**
 * Builds one login request for all three sign-in kinds: the type picks the endpoint suffix and the
 * body fields, and parseBearerAndUser reads the reply together with its status code.
 */
fun loginWithType(http: (Request) -> Result<NetworkError, Response>, type: UserLoginType): Loader<Action> = singleIo {
    val path = when (type) {
        is UserLoginType.CustomSignIn -> ""
        is UserLoginType.FacebookSignIn -> "/FACEBOOK"
        is UserLoginType.GoogleSignIn -> "/GOOGLE"
    }
    // Example: GoogleSignIn gives "v4.3/login/GOOGLE", while CustomSignIn keeps the bare login
    // path.
    val url = apiUrl("v4.3/login" + path)
    val body = jsonBody {
        when (type) {
            is UserLoginType.CustomSignIn -> {
                putJson("email", type.email)
                putJson("password", type.password)
            }
            is UserLoginType.FacebookSignIn -> putJson("token", type.token)
            is UserLoginType.GoogleSignIn -> putJson("token", type.token)
        }
    }
    val headers = deviceHeaders()
    val request = Request.PostRequest(url, headers, body)
    // The HTTP status is passed to the parser because parseBearerAndUser decides from it whether a
    // token exists and what kind of result to build.
    val result = executeJsonWithStatus(request, http, { status, json -> parseBearerAndUser(type, status, json) })
    UserAction.LoginFinish(result)
}

/**
 * The firebaseToken field is added only when the stored value is non-null, so otherwise the body
 * is an empty JSON object; the reply is read as a token.
 */
fun logout(http: (Request) -> Result<NetworkError, Response>, token: Token, firebaseToken: FirebaseToken): Loader<Action> = singleIo {
    val url = apiUrl("v4.3/logout")
    val body = jsonBody {
        firebaseToken.value?.let { putJson("firebaseToken", it) }
    }
    val headers = authHeaders(token)
    val result = executeJson(Request.PostRequest(url, headers, body), http, ::parseToken)
    UserAction.LogoutFinished(result)
}

/**
 * Street, city, country and zip are read with getString, while number and code are optional and
 * code falls back to "SK". The Address constructor takes its arguments in a different order than
 * they are read here, so match them by position.
 */
fun parseAddress(json: Json): Address {
    val street = json.child("street").getString()
    val city = json.child("city").getString()
    val country = json.child("country").getString()
    val number = json.child("number").getStringOrNull()
    val zip = json.child("zip").getString()
    val code = json.child("code").getStringOrNull() ?: "SK"
    return Address(zip, country, code, city, number, street)
}

/**
 * Only statuses 200 and 201 yield a token from "bearer". A 200 always gives UserLogin from
 * parseUser. Other statuses give a social result for Facebook or Google, or UserLogin for a
 * password login. Example: Google with 401 gives a null token and GoogleLogin holding status 401,
 * which still needs "email" in the reply.
 */
fun parseBearerAndUser(type: UserLoginType, statusCode: Int, json: Json): Pair<Token?, LoginResult> {
    val token = if (statusCode != 200 && statusCode != 201) {
        null
    } else {
        Token(json.child("bearer").getString())
    }
    return if (statusCode == 200) {
        token to LoginResult.UserLogin(parseUser(json))
    } else if (type is UserLoginType.FacebookSignIn) {
        token to LoginResult.FacebookLogin(FacebookUser(json.child("firstName").getStringOrNull(), json.child("lastName").getStringOrNull(), json.child("email").getString(), statusCode, token))
    } else if (type is UserLoginType.GoogleSignIn) {
        token to LoginResult.GoogleLogin(GoogleUser(json.child("firstName").getStringOrNull(), json.child("lastName").getStringOrNull(), json.child("email").getString(), statusCode, token))
    } else {
        token to LoginResult.UserLogin(parseUser(json))
    }
}

/**
 * A card needs both id and number as strings.
 */
fun parseCard(json: Json): Card = Card(json.child("id").getString(), json.child("number").getString())

/**
 * A missing or null "countries" list gives an empty list rather than an error.
 */
fun parseCountry(json: Json): List<Country> = json.child("countries").getListOrNull()?.map {
    Country(it.child("code").getString(), it.child("name").getString())
} ?: emptyList()

/**
 * Every device needs id, name, createdAt and uuid; only platform may be missing. The Device
 * constructor takes platform before name.
 */
fun parseDevices(json: Json): List<Device> = json.child("devices").getListOrNull()?.map {
    val id = it.child("id").getString()
    val name = it.child("name").getString()
    val platform = it.child("platform").getStringOrNull()
    val createdAt = it.child("createdAt").getLong()
    val uuid = it.child("uuid").getString()
    Device(id, platform, name, createdAt, uuid)
} ?: emptyList()

/**
 * The five price fields are read as display strings with getString. RFID fee and reservation fall
 * back to "0 €", and addendum falls back to an empty string. The Pricing constructor order differs
 * from the reading order: reservation comes before monthlyFee.
 */
fun parsePrograms(json: Json): Programs {
    val addendum = json.child("addendum").getStringOrNull() ?: ""
    val programs = json.child("program").getListOrNull()?.map {
        val name = it.child("name").getString()
        val acCharging = it.child("pricing").child("AC_CHARGING").getString()
        val dcCharging = it.child("pricing").child("DC_CHARGING").getString()
        val ufcCharging = it.child("pricing").child("UFC_CHARGING").getString()
        val parking = it.child("pricing").child("PARKING").getString()
        val monthlyFee = it.child("pricing").child("MONTHLY_FEE").getString()
        val rfidFee = it.child("pricing").child("RFID_FEE").getStringOrNull() ?: "0 €"
        val reservation = it.child("pricing").child("RESERVATION").getStringOrNull() ?: "0 €"
        val pricing = Pricing(acCharging, dcCharging, ufcCharging, parking, reservation, monthlyFee, rfidFee)
        Program(name, pricing)
    } ?: emptyList()
    return Programs(addendum, programs)
}

/**
 * Email, phone and the address fields are read with getString; names, organization and bid may be
 * null.
 */
fun parseRegisterUser(json: Json): RegisteredUser {
    val email = json.child("email").getString()
    val bid = json.child("bid").getStringOrNull()
    val firstName = json.child("firstName").getStringOrNull()
    val lastName = json.child("lastName").getStringOrNull()
    val organization = json.child("organization").getStringOrNull()
    val phone = json.child("phone").getString()
    val address = parseAddress(json.child("address"))
    return RegisteredUser(firstName, lastName, address, phone, organization, bid, email)
}

/**
 * Reads the bearer field of a device-registration or logout reply into a Token.
 */
fun parseToken(json: Json): Token = Token(json.child("bearer").getString())

/**
 * Only the card list is kept; a missing list gives a user with no cards.
 */
fun parseUnloggedUser(json: Json): UnloggedUser = UnloggedUser(json.child("cards").getListOrNull()?.map { parseCard(it) } ?: emptyList())

/**
 * Besides email, terms, privacy and the main address, every field is optional. Flags default to
 * false, and lists default to empty.
 */
fun parseUser(json: Json): User {
    val id = json.child("id").getStringOrNull()
    val phone = json.child("phone").getStringOrNull()
    val lastName = json.child("lastName").getStringOrNull()
    val firstName = json.child("firstName").getStringOrNull()
    val bid = json.child("bid").getStringOrNull()
    val vat = json.child("vat").getStringOrNull()
    val taxID = json.child("taxID").getStringOrNull()
    val email = json.child("email").getString()
    val license = json.child("license").getStringOrNull()
    val rfid = json.child("rfid").getStringOrNull()
    val organization = json.child("organization").getStringOrNull()
    val pendingProfile = json.child("pendingProfile").getBooleanOrNull() ?: false
    val terms = parseTerms(json.child("terms"))
    val privacy = parseTerms(json.child("privacy"))
    val address = parseAddress(json.child("address"))
    // The delivery address is parsed only when its city is present; otherwise it is null and
    // parseAddress is not called.
    val deliveryAddress = if (json.child("deliveryAddress").child("city").isNotNull()) {
        parseAddress(json.child("deliveryAddress"))
    } else {
        null
    }
    val firstLogin = json.child("firstLogin").getBooleanOrNull() ?: false
    val cars = json.child("cars").getListOrNull()?.map { parseCar(it) } ?: emptyList()
    val cards = json.child("cards").getListOrNull()?.map { parseCard(it) } ?: emptyList()
    val prepaid = json.child("prepaid").getBooleanOrNull() ?: false
    // A missing value or a name that is not one of DeliveryMethod's constants makes valueOf throw,
    // which yields EMAIL.
    val invoice = try {
        DeliveryMethod.valueOf(json.child("invoice").getString())
    } catch (e: Exception) {
        DeliveryMethod.EMAIL
    }
    // parseProgramType itself maps unknown text to OTHER, so the UfcKind fallback is taken only
    // when reading the string throws.
    val program = try {
        json.child("program").getString().parseProgramType()
    } catch (e: Exception) {
        ProgramType.UfcKind
    }
    // Same reading as program, but the fallback is null, meaning no program change is pending.
    val pendingProgram = try {
        json.child("pendingProgram").getString().parseProgramType()
    } catch (e: Exception) {
        null
    }
    val lowerTariffChargingOnly = json.child("isLowerTariffChargingOnly").getBooleanOrNull() ?: false
    val hasPrivateStation = json.child("hasPrivateStation").getBooleanOrNull() ?: false
    val waitingForWallboxAssignment = json.child("isWaitingForWallboxAssignment").getBooleanOrNull() ?: false
    val paysDirectDebitPayments = json.child("paysDirectDebitPayments").getBooleanOrNull() ?: false
    val hasInvoiceAccess = json.child("hasInvoiceAccess").getBooleanOrNull() ?: false
    return User(id, lastName, cars, firstName, address, deliveryAddress, phone, terms, privacy, organization, program, bid, rfid, vat, taxID, email, license, invoice,
        pendingProgram, pendingProfile, cards, prepaid, firstLogin, lowerTariffChargingOnly, hasPrivateStation, waitingForWallboxAssignment, paysDirectDebitPayments, hasInvoiceAccess)
}

/**
 * Version, seen and approved are each read with getInt or getBoolean.
 */
fun parseTerms(json: Json): UserTerms = UserTerms(json.child("version").getInt(), json.child("seen").getBoolean(), json.child("approved").getBoolean())
