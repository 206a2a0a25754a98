/*
 * Turns each ChargingEvent into a new AppState and a Loader of follow-up actions. The network
 * calls sit inside those loaders, so only running a loader contacts the backend. Each request is
 * built by one of the private fetch and post helpers and parsed by the parsers at the end of the
 * file. Each Finished action stores its result with toLoadState, and several of them queue further
 * events. Every request first passes through withToken, which needs a session that carries a
 * bearer token. The composite GetChargingHistoryRequest reduces three events in turn and chains
 * their loaders with then.
 */
package app.charging

import app.action.Action
import app.action.AppState
import app.action.ChargingEvent
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.http.DataState
import app.http.JsonNode
import app.http.Loader
import app.http.runAll
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.buildJsonBody
import app.http.child
import app.http.reloadIfNeeded
import app.http.startRefresh
import app.http.toLoadState
import app.http.updateIfNeeded
import app.http.withResult
import app.http.getBoolean
import app.http.getBooleanOrNull
import app.http.getDouble
import app.http.getInt
import app.http.getIntOrNull
import app.http.getList
import app.http.getListOrNull
import app.http.getLong
import app.http.getLongOrNull
import app.http.getString
import app.http.getStringOrNull
import app.http.ifPresent
import app.http.listIo
import app.http.noIo
import app.http.singleIo
import app.network.execute
import app.network.executeJson
import java.util.Calendar
import okhttp3.Response

/**
 * The charging reducer: a request sets its field pending and returns the call; its Finished action
 * folds the result in. The one-shot requests (start, stop, payment, low tariff) are followed by
 * their `Reset*` object, which sets the field back to Idle once the UI has seen the result (as
 * UserAction.ResetChangePassword does for a password change). The `*Request` objects ask with
 * the current state's values: the history of the current month, the status of the running session.
 */
object ChargingRequests {

    /**
     * Dispatches on the event type with an exhaustive when, so each ChargingEvent must have a
     * branch here. The http function is only passed down to the request helpers, and every branch
     * returns the new state together with the loader to run.
     */
    fun reduceState(http: (Request) -> Result<NetworkError, Response>, state: AppState, msg: ChargingEvent): Pair<AppState, Loader<Action>> = when (msg) {
        is ChargingEvent.StartCharging -> state.withToken { token ->
            val (start, io) = state.startCharging.reloadIfNeeded(loader = singleIo {
                // The POST is built inside the singleIo block given to reloadIfNeeded, so it
                // belongs to the returned loader and not to the state update.
                ChargingEvent.StartChargingFinished(startCharging(http, token, msg))
            })
            // startCharging takes the new state that reloadIfNeeded returned for the field; the
            // rest of the state is left as it was.
            state.copy(startCharging = start) to io
        }
        // A started session is read back from the status, which holds the station, connector and car.
        is ChargingEvent.StartChargingFinished -> state.copy(startCharging = msg.result.toLoadState()) to
                if (msg.result is Result.Value) listIo { listOf(ChargingEvent.GetChargingStatusRequest, ChargingEvent.ResetStartCharging) }
                else singleIo { ChargingEvent.ResetStartCharging }
        is ChargingEvent.ResetStartCharging -> state.copy(startCharging = Result2.Idle) to noIo()

        is ChargingEvent.StopCharging -> state.withToken { token ->
            val (stop, io) = state.stopCharging.reloadIfNeeded(loader = singleIo {
                // The stop answer is parsed with parseHistoryItem, so a successful result is the
                // finished session as one history entry.
                ChargingEvent.StopChargingFinished(stopCharging(http, token, msg))
            })
            // stopCharging gets the field's new state from reloadIfNeeded, while chargingState
            // keeps its current value until the Finished action arrives.
            state.copy(stopCharging = stop) to io
        }
        is ChargingEvent.StopChargingFinished -> if (msg.result is Result.Value) {
            // Only a successful stop clears the session: chargingState goes back to Idle, the
            // stored status is dropped, and the history reload picks up the new entry.
            state.copy(stopCharging = msg.result.toLoadState(), chargingState = ChargingState.Idle, chargingStatus = Result2.Idle) to
                    listIo { listOf(ChargingEvent.ResetStopCharging, ChargingEvent.GetChargingHistoryRequest) }
        } else {
            // On failure chargingState and chargingStatus stay as they were, so the session still
            // counts as running.
            state.copy(stopCharging = msg.result.toLoadState()) to singleIo { ChargingEvent.ResetStopCharging }
        }
        is ChargingEvent.ResetStopCharging -> state.copy(stopCharging = Result2.Idle) to noIo()

        is ChargingEvent.GetChargingStatus, is ChargingEvent.GetChargingStatusRequest -> state.withToken { token ->
            val (status, io) = state.chargingStatus.updateIfNeeded({ true }, singleIo {
                // The condition handed to updateIfNeeded always returns true. Both
                // GetChargingStatus and GetChargingStatusRequest reach this branch.
                ChargingEvent.GetChargingStatusFinished(fetchChargingStatus(http, token))
            })
            // Only chargingStatus changes here; chargingState is set when
            // GetChargingStatusFinished arrives.
            state.copy(chargingStatus = status) to io
        }
        // A 404 says no session runs: the charging ended elsewhere, or never started.
        is ChargingEvent.GetChargingStatusFinished -> state.copy(
            chargingStatus = msg.result.toLoadState(),
            chargingState = when (val result = msg.result) {
                is Result.Value -> result.value.charging
                is Result.Failure -> if (result.value.isHttp(404)) ChargingState.Idle else state.chargingState
            }
        ) to noIo()

        is ChargingEvent.GetChargingHistory -> state.withToken { token ->
            val (history, io) = state.chargingHistory[msg.date].orIdle().updateIfNeeded(loader = singleIo {
                // The month key travels in the Finished action so that the answer lands under the
                // same map entry, even if the month has changed in the meantime.
                ChargingEvent.GetChargingHistoryFinished(msg.date, fetchChargingHistory(http, token, msg.date))
            })
            // Adding to the map replaces only this month's entry; the entries of other months stay
            // as they are.
            state.copy(chargingHistory = state.chargingHistory + (msg.date to history)) to io
        }
        is ChargingEvent.GetChargingHistoryFinished ->
            state.copy(chargingHistory = state.chargingHistory + (msg.date to msg.result.toLoadState())) to noIo()
        is ChargingEvent.RefreshChargingHistory -> state.withToken { token ->
            val (history, io) = state.chargingHistory[msg.date].orIdle().startRefresh(singleIo {
                // A refresh starts from the entry that is already stored, and its result is merged
                // with withResult, not stored through toLoadState.
                ChargingEvent.RefreshChargingHistoryFinished(msg.date, fetchChargingHistory(http, token, msg.date))
            })
            // startRefresh gets the month's current entry, or Idle when the month has never been
            // asked for.
            state.copy(chargingHistory = state.chargingHistory + (msg.date to history)) to io
        }
        is ChargingEvent.RefreshChargingHistoryFinished -> state.copy(
            chargingHistory = state.chargingHistory + (msg.date to state.chargingHistory[msg.date].orIdle().withResult(result = msg.result))
        ) to noIo()
        // The charging pages send this on show, on pull-to-refresh and every 30 s of a running
        // session: this month's history, and the status, whose energy grows while it charges; for
        // a user, also the wallbox of the private page (its retry sends only this and the status).
        is ChargingEvent.GetChargingHistoryRequest -> {
            // The key is read from the clock on each event, so a request made just after midnight
            // at the end of a month asks for the new month.
            val key = currentHistoryKey()
            // An already loaded month is refreshed, so its data stays in place while the new data
            // loads. Example: an entry that is Success becomes RefreshChargingHistory(key), and an
            // Idle or missing one becomes GetChargingHistory(key).
            val history = if (state.chargingHistory[key] is Result2.Success) ChargingEvent.RefreshChargingHistory(key) else ChargingEvent.GetChargingHistory(key)
            // Each step is reduced on the state left by the previous one, and their loaders run in
            // the same order: history, then status, then the private station for a Logged session
            // only.
            reduceState(http, state, history).then { reduceState(http, it, ChargingEvent.GetChargingStatusRequest) }
                .then { if (it.session is SessionState.Logged) reduceState(http, it, ChargingEvent.GetPrivateStationRequest) else it to noIo() }
        }
        is ChargingEvent.RefreshChargingHistoryRequest -> reduceState(http, state, ChargingEvent.RefreshChargingHistory(currentHistoryKey()))

        is ChargingEvent.GetPrivateStationRequest -> state.withToken { token ->
            val (station, io) = state.privateStation.updateIfNeeded({ true }, singleIo {
                // As for the status, the condition given to updateIfNeeded always returns true.
                ChargingEvent.GetPrivateStationFinished(fetchPrivateStation(http, token))
            })
            // Only privateStation changes here; GetPrivateStationFinished stores the result.
            state.copy(privateStation = station) to io
        }
        is ChargingEvent.GetPrivateStationFinished -> state.copy(privateStation = msg.result.toLoadState()) to noIo()

        // The switch shows only to a user with a wallbox, so a user is loaded by then.
        is ChargingEvent.ChangeLowTariff -> state.withToken { token ->
            val user = state.profile.let { it as? Result2.Success }?.value?.data ?: (state.session as? SessionState.Logged)?.user
            // Without a loaded profile and without a Logged user, the event is dropped: the state
            // is unchanged and no request runs.
            if (user == null) state to noIo() else {
                // reloadIfNeeded gets the current changeLowTariff state and returns its new state
                // and the loader.
                val (change, io) = state.changeLowTariff.reloadIfNeeded(loader = singleIo {
                    // The user is captured when the event is handled. A success returns that user
                    // with only isLowerTariff changed, and the Finished branch writes it to both
                    // profile and session.
                    ChargingEvent.ChangeLowTariffFinished(changeLowTariff(http, token, user, msg.isLowTariff))
                })
                // Only changeLowTariff is set here; profile and session change once the Finished
                // action carries a success.
                state.copy(changeLowTariff = change) to io
            }
        }
        is ChargingEvent.ChangeLowTariffFinished -> when (val result = msg.result) {
            is Result.Value -> state.copy(
                changeLowTariff = result.toLoadState(),
                profile = result.toLoadState(),
                session = (state.session as? SessionState.Logged)?.copy(user = result.value) ?: state.session
            )
            is Result.Failure -> state.copy(changeLowTariff = result.toLoadState())
        } to singleIo { ChargingEvent.ResetLowTariff }
        is ChargingEvent.ResetLowTariff -> state.copy(changeLowTariff = Result2.Idle) to noIo()

        is ChargingEvent.InitPayment -> state.withToken { token ->
            val (payment, io) = state.initPayment.reloadIfNeeded(loader = singleIo {
                // The InitPayment event is passed whole, so evseId, connectorId and the optional
                // email come from the event and not from the state.
                ChargingEvent.InitPaymentFinished(initPayment(http, token, msg))
            })
            // Like the other one-shot calls, the result is followed by ResetInitPayment, which
            // puts the field back to Idle.
            state.copy(initPayment = payment) to io
        }
        is ChargingEvent.InitPaymentFinished -> state.copy(initPayment = msg.result.toLoadState()) to singleIo { ChargingEvent.ResetInitPayment }
        is ChargingEvent.ResetInitPayment -> state.copy(initPayment = Result2.Idle) to noIo()

        is ChargingEvent.SelectCarCharging -> state.copy(chargingPreview = state.chargingPreview.copy(selectedCar = msg.car)) to noIo()
        is ChargingEvent.SelectConnectorCharging -> state.copy(chargingPreview = state.chargingPreview.copy(selectedConnector = msg.connector)) to noIo()
    }

    /**
     * The start answer is reduced to a ChargingInfo: dateTime must be present, while
     * notificationDelay may be missing.
     */
    private fun startCharging(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, msg: ChargingEvent.StartCharging) = executeJson(
        Request.PostRequest(apiUrl("v4.3/charging/start"), authHeaders(token), buildJsonBody {
            "evseId" putJson msg.evseId.id
            "connectorId" putJson msg.connectorId.id
            // Without a car the carId key is left out of the body; it is not sent as null.
            msg.carId?.let { "carId" putJson it.id }
        }), http
    ) { ChargingInfo(it.child("dateTime").getLong(), it.child("notificationDelay").getLongOrNull()) }

    /**
     * Only evseId is required in the body; connectorId and carId are added only when they are set.
     */
    private fun stopCharging(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, msg: ChargingEvent.StopCharging) = executeJson(
        Request.PostRequest(apiUrl("v4.3/charging/stop"), authHeaders(token), buildJsonBody {
            "evseId" putJson msg.evseId.id
            // A null connectorId leaves the key out of the body.
            msg.connectorId?.let { "connectorId" putJson it.id }
            // A null carId leaves the key out as well.
            msg.carId?.let { "carId" putJson it.id }
        }), http, ::parseHistoryItem
    )

    /**
     * A GET without a body, sent with the bearer token in the headers.
     */
    private fun fetchChargingStatus(http: (Request) -> Result<NetworkError, Response>, token: BearerToken) =
        executeJson(Request.GetRequest(apiUrl("v4.3/charging/status"), authHeaders(token)), http) {
            // The charging object is required. A missing notificationDelay becomes null, not zero.
            ChargingStatus(parseCharging(it.child("charging")), it.child("notificationDelay").getLongOrNull())
        }

    /**
     * The month and year go into the query string as the numbers in the key, so the month is sent
     * 1 to 12. Example: HistoryKey(3, year) asks for month=3.
     */
    private fun fetchChargingHistory(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, key: HistoryKey) =
        executeJson(Request.GetRequest(apiUrl("v4.3/charging/history?month=${key.month}&year=${key.year}"), authHeaders(token)), http, ::parseHistory)

    /**
     * A missing isWaitingForWallbox counts as false. The station and tariff parts are read only
     * when they are present in the answer.
     */
    private fun fetchPrivateStation(http: (Request) -> Result<NetworkError, Response>, token: BearerToken) =
        executeJson(Request.GetRequest(apiUrl("v4.3/me/station"), authHeaders(token)), http) { json ->
            PrivateStation(
                isWaitingForWallbox = json.child("isWaitingForWallbox").getBooleanOrNull() ?: false,
                station = json.child("station").ifPresent { station ->
                    PrivateStationInfo(StationId(station.child("id").getString()), station.child("name").getString(), station.child("remoteID").getString(),
                        station.child("connectors").getList().map {
                            // The state is looked up by its exact name with
                            // ConnectorState.valueOf, so a name that the enum lacks makes valueOf
                            // throw IllegalArgumentException.
                            PrivateStationConnector(ConnectorId(it.child("id").getString()), EvseId(it.child("evseId").getString()), ConnectorState.valueOf(it.child("state").getString()))
                        })
                },
                tariff = json.child("tariff").ifPresent {
                    // The low-tariff times are kept as the strings the backend sends. The type
                    // goes through TariffType.valueOf, so an unknown name throws.
                    PrivateStationTariff(it.child("lowTariffFrom").getString(), it.child("lowTariffTo").getString(), TariffType.valueOf(it.child("type").getString()))
                }
            )
        }

    // The answer carries nothing the app reads: the user is the one loaded, with the new choice.
    private fun changeLowTariff(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, user: User, isLowTariff: Boolean): Result<ApiError, User> =
        when (val result = execute(Request.PutRequest(apiUrl("v4.3/me/low-tariff"), authHeaders(token), buildJsonBody {
            "isLowerTariffChargingOnly" put isLowTariff
        }), http)) {
            is Result.Value -> Result.Value(user.copy(isLowerTariff = isLowTariff))
            is Result.Failure -> result
        }

    /**
     * A url in the answer takes precedence; only when url is missing or null is the required
     * success flag read and wrapped in Outcome.Result.
     */
    private fun initPayment(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, msg: ChargingEvent.InitPayment) = executeJson(
        Request.PostRequest(apiUrl("v4.3/payment/init"), authHeaders(token), buildJsonBody {
            "evseId" putJson msg.evseId.id
            "connectorId" putJson msg.connectorId.id
            // The email key is sent only when the event carries an email.
            msg.email?.let { "email" putJson it }
        }), http
    ) { json -> json.child("url").getStringOrNull()?.let { Outcome.Url(it) } ?: Outcome.Result(json.child("success").getBoolean()) }
}

/**
 * Calendar.MONTH counts from 0, hence the plus one: January gives 0 and becomes month 1. The
 * default time zone decides which month it is.
 */
private fun currentHistoryKey() = Calendar.getInstance().let { HistoryKey(it.get(Calendar.MONTH) + 1, it.get(Calendar.YEAR)) }

/**
 * Logged and NotLogged sessions both carry a token. Any other session state returns the state
 * unchanged with no loader, so no request is made without one.
 */
private fun AppState.withToken(run: (BearerToken) -> Pair<AppState, Loader<Action>>): Pair<AppState, Loader<Action>> =
    when (val session = session) {
        is SessionState.Logged -> run(session.token)
        is SessionState.NotLogged -> run(session.token)
        else -> this to noIo()
    }

/**
 * True only for a network error that wraps a BadResponse with exactly this code. A 500, or any
 * other kind of ApiError, gives false.
 */
private fun ApiError.isHttp(code: Int) = this is ApiError.Network && (error as? NetworkError.BadResponse)?.code == code

/**
 * A month missing from the history map is treated as Idle, so its first Get or Refresh starts from
 * Idle.
 */
private fun <V> Result2<ApiError, DataState<V>>?.orIdle(): Result2<ApiError, DataState<V>> = this ?: Result2.Idle

/** Runs the next step on the new state; the work of both runs, this one's first. */
private fun Pair<AppState, Loader<Action>>.then(next: (AppState) -> Pair<AppState, Loader<Action>>): Pair<AppState, Loader<Action>> {
    // The next reduction runs on the state after this one, so it sees every field this step has
    // set.
    val (state, io) = next(first)
    // The combined loader runs this step's actions first and the next step's after them. Example:
    // loaders giving [A] and [B] yield [A, B].
    return state to listIo { second.runAll() + io.runAll() }
}

// region parsers: the JSON keys are the field names of the classes they fill

private fun parseCharging(json: JsonNode) = ChargingState.Charging(
    station = parseChargingStation(json.child("station")),
    connector = json.child("connector").ifPresent(::parseConnectorDetail),
    car = json.child("car").ifPresent(::parseHistoryCar),
    startOfCharging = json.child("startOfCharging").getLong(),
    evseId = EvseId(json.child("evseId").getString()),
    chargedWattHours = json.child("chargedWattHours").getLongOrNull(),
    isPrivate = json.child("isPrivate").getBooleanOrNull() ?: false
)

/**
 * A missing connectors list becomes empty, and a missing canUserCharge counts as true.
 */
private fun parseChargingStation(json: JsonNode) = ValidateStationDetail(
    id = StationId(json.child("id").getString()),
    name = json.child("name").getString(),
    location = parseGeoLocation(json.child("location")),
    contractor = parseProvider(json.child("contractor")),
    address = parseStationAddress(json.child("address")),
    connectors = json.child("connectors").getListOrNull().orEmpty().map(::parseConnectorDetail),
    canUserCharge = json.child("canUserCharge").getBooleanOrNull() ?: true
)

/**
 * id, name and the manufacturer's id and name are required; getString is used for each of them.
 */
private fun parseHistoryCar(json: JsonNode) = HistoryCar(
    id = CarId(json.child("id").getString()),
    name = json.child("name").getString(),
    manufacturer = json.child("manufacturer").let {
        // The logo may be missing, and a missing createdByUser counts as false.
        Manufacturer(it.child("id").getString(), it.child("name").getString(), it.child("logo").getStringOrNull(), it.child("createdByUser").getBooleanOrNull() ?: false)
    }
)

/**
 * Only the exact string ROAMING gives ROAMING. Every other value, and a missing value, gives EON.
 */
private fun parseProvider(json: JsonNode) = if (json.getStringOrNull() == ProviderType.ROAMING.name) ProviderType.ROAMING else ProviderType.EON

/**
 * Used both for each history entry and for the stop answer. The card and car are read only when
 * present, evseID may be missing, and a tariffType outside the enum makes valueOf throw.
 */
private fun parseHistoryItem(json: JsonNode) = HistoryItem(
    wattHours = json.child("wattHours").getLong(),
    isPrivate = json.child("isPrivate").getBoolean(),
    tariffType = TariffType.valueOf(json.child("tariffType").getString()),
    car = json.child("car").ifPresent(::parseHistoryCar),
    startTime = json.child("startTime").getLong(),
    endTime = json.child("endTime").getLong(),
    price = json.child("price").getDouble(),
    link = json.child("link").getStringOrNull(),
    station = json.child("station").let { station ->
        HistoryStation(
            id = StationId(station.child("id").getString()),
            name = station.child("name").getString(),
            evseID = station.child("evseID").getStringOrNull()?.let(::EvseId),
            address = parseStationAddress(station.child("address")),
            location = parseGeoLocation(station.child("location")),
            contractor = station.child("contractor").getString(),
            connectors = station.child("connectors").getListOrNull().orEmpty().map {
                // Each connector's contractor goes through parseProvider, while the station's own
                // contractor above stays a plain string.
                HistoryConnector(it.child("id").getString(), EvseId(it.child("evseId").getString()), parseProvider(it.child("contractor")),
                    parseConnectorType(it.child("connectorType")))
            }
        )
    },
    card = json.child("card").ifPresent { Card(it.child("id").getString(), it.child("number").getString()) },
    program = parseProgram(json.child("program").getString()),
    chargingPrice = json.child("chargingPrice").getDouble(),
    parkingPrice = json.child("parkingPrice").getDouble()
)

/**
 * Two spellings lead to ReservationKind. Any code that is not listed is kept unchanged in OTHER,
 * so nothing throws here.
 */
private fun parseProgram(code: String): ProgramType = when (code) {
    "NOT_REGISTERED" -> ProgramType.UfcKind
    "ECO" -> ProgramType.AcKind
    "PARTNER" -> ProgramType.ParkingKind
    "PARTNER+", "PARTNER_PLUS" -> ProgramType.ReservationKind
    "FLAT" -> ProgramType.DcKind
    else -> ProgramType.OTHER(code)
}

/**
 * A missing hasPrivateCharging counts as false and a missing consumption list becomes empty, but
 * costs must be present; prepaid is read only when present.
 */
private fun parseHistory(json: JsonNode) = History(
    hasPrivateCharging = json.child("hasPrivateCharging").getBooleanOrNull() ?: false,
    consumption = json.child("consumption").getListOrNull().orEmpty().map(::parseHistoryItem),
    updated = json.child("updated").getLongOrNull(),
    costs = json.child("costs").let { costs ->
        Costs(
            wattHours = costs.child("wattHours").getInt(),
            total = costs.child("total").getInt(),
            privateCharging = costs.child("privateCharging").let {
                // All four private figures are required and read with getInt.
                PrivateChargingCosts(it.child("totalCharging").getInt(), it.child("lowTariffCharging").getInt(), it.child("highTariffCharging").getInt(), it.child("wattHours").getInt())
            },
            publicCharging = costs.child("publicCharging").let {
                // A public cost part that is missing counts as 0, while total and wattHours stay
                // required.
                fun part(key: String) = it.child(key).getIntOrNull() ?: 0
                // The arguments are positional, so their order has to match the
                // PublicChargingCosts constructor.
                PublicChargingCosts(it.child("total").getInt(), it.child("wattHours").getInt(), part("totalCharging"), part("chargingAC"), part("chargingDC"),
                    part("chargingUFC"), part("roaming"), part("parking"), part("reservation"), part("other"))
            }
        )
    },
    prepaid = json.child("prepaid").ifPresent { PrepaidInfo(it.child("balance").getLong(), it.child("validUntil").getLong(), it.child("total").getLongOrNull() ?: 0) }
)

// endregion
