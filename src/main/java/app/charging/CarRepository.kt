/*
 * Reduces CarAction: each start action turns the current Result2 slot into a new slot plus a
 * Loader whose IO work calls the backend and dispatches the matching Finished action. That action
 * then stores the outcome through toLoadState or withResult. Models are cached per manufacturer id
 * in state.cars, and the request token comes from the session. A successful add or removal chains
 * UpdateProfile and CancelCars. The remaining functions build the POST body and parse the JSON
 * replies.
 */
package app.charging

import app.action.Action
import app.action.UserAction
import app.action.AppState
import app.action.CarAction
import app.api.ApiError
import app.api.apiUrl
import app.api.authHeaders
import app.http.JsonNode
import app.http.Loader
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.child
import app.http.reloadIfNeeded
import app.http.startRefresh
import app.http.toLoadState
import app.http.updateIfNeeded
import app.http.withResult
import app.http.getBooleanOrNull
import app.http.getDoubleOrNull
import app.http.getListOrNull
import app.http.getString
import app.http.getStringOrNull
import app.http.listIo
import app.http.noIo
import app.http.singleIo
import app.http.toJsonBody
import app.network.execute
import app.network.executeJson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.Response

/**
 * The cars reducer: manufacturers, the models of one, and adding or removing a car of the user.
 * The user's cars live in User.cars, so an add or a removal refreshes the profile, then CancelCars
 * ends the add-car flow (the page back to the manufacturers, the results back to Idle).
 */
fun reduceState(http: (Request) -> Result<NetworkError, Response>, state: AppState, msg: CarAction): Pair<AppState, Loader<Action>> = when (msg) {
    is CarAction.GetManufacturers -> {
        // updateIfNeeded looks at the current slot and returns the slot to store along with the
        // loader to run; the fetch runs only inside that loader.
        val (manufacturers, io) = state.manufacturers.updateIfNeeded(loader = singleIo { CarAction.GetManufacturersFinished(fetchManufacturers(http, state.carToken())) })
        state.copy(manufacturers = manufacturers) to io
    }
    is CarAction.GetManufacturersFinished -> state.copy(manufacturers = msg.result.toLoadState()) to noIo()
    // The add-car screen sends this when it opens and on back from the models: a fresh start.
    is CarAction.RefreshManufacturers -> {
        // startRefresh keeps the existing data while the refresh loads, and
        // RefreshManufacturersFinished merges the reply with withResult.
        val (manufacturers, io) = state.manufacturers.startRefresh(singleIo { CarAction.RefreshManufacturersFinished(fetchManufacturers(http, state.carToken())) })
        // Both branches use fresh, so opening the screen always clears the selected manufacturer
        // and the last add result.
        val fresh = state.copy(addCarState = AddCarModelAction.Idle, addCar = Result2.Idle)
        // Example: with manufacturers Idle or failed there is nothing to refresh, so it recurses
        // as GetManufacturers on fresh; with Success it refreshes in place.
        if (state.manufacturers is Result2.Success) fresh.copy(manufacturers = manufacturers) to io else reduceState(http, fresh, CarAction.GetManufacturers)
    }
    is CarAction.RefreshManufacturersFinished -> state.copy(manufacturers = state.manufacturers.withResult(result = msg.result)) to noIo()
    is CarAction.CancelManufacturers -> state.copy(manufacturers = Result2.Idle) to noIo()
    is CarAction.SetManufacturer -> state.copy(addCarState = AddCarModelAction.AddCarModel(msg.manufacturer)) to noIo()

    is CarAction.GetCars -> {
        // The fetch is tied to msg.manufacturer, so the Finished action stores its reply under
        // that manufacturer's id, even if the user has moved on to another one.
        val (cars, io) = (state.cars[msg.manufacturer.id] ?: Result2.Idle).updateIfNeeded(loader = singleIo {
            CarAction.GetCarsFinished(msg.manufacturer, fetchCars(http, state.carToken(), msg.manufacturer))
        })
        // Adding the pair to the map replaces only this manufacturer's entry and keeps the others
        // cached.
        state.copy(cars = state.cars + (msg.manufacturer.id to cars)) to io
    }
    is CarAction.GetCarsFinished -> state.copy(cars = state.cars + (msg.manufacturer.id to msg.result.toLoadState())) to noIo()
    is CarAction.RefreshCars -> {
        // A manufacturer not yet in the map starts refreshing from Idle.
        val (cars, io) = (state.cars[msg.manufacturer.id] ?: Result2.Idle).startRefresh(singleIo {
            CarAction.RefreshCarsFinished(msg.manufacturer, fetchCars(http, state.carToken(), msg.manufacturer))
        })
        state.copy(cars = state.cars + (msg.manufacturer.id to cars)) to io
    }
    is CarAction.RefreshCarsFinished -> state.copy(
        cars = state.cars + (msg.manufacturer.id to (state.cars[msg.manufacturer.id] ?: Result2.Idle).withResult(result = msg.result))
    ) to noIo()
    is CarAction.CancelCars -> state.copy(addCarState = AddCarModelAction.Idle, addCar = Result2.Idle, removeCar = Result2.Idle) to noIo()

    is CarAction.AddCar -> state.carToken()?.let { token ->
        val (add, io) = state.addCar.reloadIfNeeded(loader = singleIo { CarAction.AddCarFinished(addCar(http, token, buildCarBody { addProperty("carId", msg.carId.id) })) })
        // Without a token, when the session is neither Logged nor NotLogged, the state stays
        // unchanged and no request starts.
        state.copy(addCar = add) to io
    } ?: (state to noIo())
    is CarAction.AddCarFinished -> state.copy(addCar = msg.result.toLoadState()) to afterCarChange(msg.result)
    is CarAction.AddCarManually -> state.carToken()?.let { token ->
        val (add, io) = state.addCar.reloadIfNeeded(loader = singleIo { CarAction.AddCarManuallyFinished(addCar(http, token, customCarBody(msg.car))) })
        // A manual add shares the addCar slot with a catalog add, so their results overwrite each
        // other.
        state.copy(addCar = add) to io
    } ?: (state to noIo())
    is CarAction.AddCarManuallyFinished -> state.copy(addCar = msg.result.toLoadState()) to afterCarChange(msg.result)

    is CarAction.RemoveCar -> state.carToken()?.let { token ->
        val (remove, io) = state.removeCar.reloadIfNeeded(loader = singleIo {
            // The DELETE path carries the car id, and the Finished action carries the same id
            // back.
            CarAction.RemoveCarFinished(msg.carId, execute(Request.DeleteRequest(apiUrl("v4.3/me/cars/${msg.carId.id}"), authHeaders(token)), http))
        })
        state.copy(removeCar = remove) to io
    } ?: (state to noIo())
    is CarAction.RemoveCarFinished -> state.copy(removeCar = msg.result.toLoadState()) to afterCarChange(msg.result)
}

/**
 * Only a success refreshes the profile, where the car list lives, and then ends the flow; a
 * failure stays in its slot for the screen to show.
 */
private fun afterCarChange(result: Result<ApiError, Unit>): Loader<Action> =
    if (result is Result.Value) listIo { listOf(UserAction.UpdateProfile, CarAction.CancelCars) } else noIo()

/**
 * Both session kinds that have a token can manage cars; any other session gives null.
 */
private fun AppState.carToken(): BearerToken? = when (val session = session) {
    is SessionState.Logged -> session.token
    is SessionState.NotLogged -> session.token
    else -> null
}

/**
 * A null token gives authHeaders an empty header set, so the catalog is still requested; a missing
 * manufacturers key gives an empty list.
 */
private fun fetchManufacturers(http: (Request) -> Result<NetworkError, Response>, token: BearerToken?) =
    executeJson(Request.GetRequest(apiUrl("v4.3/cars/manufacturers"), authHeaders(token)), http) { json ->
        json.child("manufacturers").getListOrNull().orEmpty().map(::parseManufacturer)
    }

private fun fetchCars(http: (Request) -> Result<NetworkError, Response>, token: BearerToken?, manufacturer: Manufacturer) =
    executeJson(Request.GetRequest(apiUrl("v4.3/cars/manufacturers/${manufacturer.id}"), authHeaders(token)), http) { json ->
        json.child("cars").getListOrNull().orEmpty().map(::parseCarModel)
    }

/**
 * Unlike the catalog calls, this needs a non-null token, which the callers check before building
 * it.
 */
private fun addCar(http: (Request) -> Result<NetworkError, Response>, token: BearerToken, body: JsonObject) =
    execute(Request.PostRequest(apiUrl("v4.3/me/cars"), authHeaders(token), toJsonBody(body.toString())), http)

/**
 * Applies fill to a new empty object and returns it.
 */
private fun buildCarBody(fill: JsonObject.() -> Unit) = JsonObject().apply(fill)

// A car of the user's own, in the keys of a Car: the backend gives it an id.
private fun customCarBody(car: CustomCar) = buildCarBody {
    // Writes no id or photo, because the backend assigns the id; the other keys match the ones
    // parseCarModel reads back.
    addProperty("name", car.name)
    addProperty("capacity", car.capacity)
    addProperty("consumption", car.consumption)
    addProperty("chargeSpeedAC", car.chargeSpeedAC)
    addProperty("chargeSpeedDC", car.chargeSpeedDC)
    addProperty("range", car.range)
    // The connector types are written in the same shape parseCarConnectorType reads.
    add("connectorTypes", JsonArray().apply { car.connectorTypes.forEach { add(connectorTypeJson(it)) } })
    add("manufacturer", JsonObject().apply {
        addProperty("id", car.manufacturer.id)
        addProperty("name", car.manufacturer.name)
        addProperty("logo", car.manufacturer.logo)
        addProperty("createdByUser", car.manufacturer.createdByUser)
    })
}

/**
 * compatible is always written as an array, empty when the type lists none.
 */
private fun connectorTypeJson(type: ConnectorType) = JsonObject().apply {
    addProperty("id", type.id.id)
    addProperty("name", type.name)
    addProperty("scheme", type.scheme)
    add("compatible", JsonArray().apply { type.compatible.forEach { add(it) } })
}

// The JSON keys of a car are the field names of Car, of its Manufacturer and of its ConnectorTypes.
fun parseCarModel(json: JsonNode) = Car(
    id = CarId(json.child("id").getString()),
    name = json.child("name").getString(),
    photo = json.child("photo").getStringOrNull(),
    capacity = json.child("capacity").getDoubleOrNull(),
    consumption = json.child("consumption").getDoubleOrNull(),
    chargeSpeedAC = json.child("chargeSpeedAC").getDoubleOrNull(),
    chargeSpeedDC = json.child("chargeSpeedDC").getDoubleOrNull(),
    range = json.child("range").getDoubleOrNull(),
    connectorTypes = json.child("connectorTypes").getListOrNull().orEmpty().map(::parseCarConnectorType),
    manufacturer = parseManufacturer(json.child("manufacturer"))
)

/**
 * A missing createdByUser is read as false.
 */
private fun parseManufacturer(json: JsonNode) = Manufacturer(
    id = json.child("id").getString(),
    name = json.child("name").getString(),
    logo = json.child("logo").getStringOrNull(),
    createdByUser = json.child("createdByUser").getBooleanOrNull() ?: false
)

/**
 * A missing compatible list is read as empty; a missing id or name fails in getString.
 */
private fun parseCarConnectorType(json: JsonNode) = ConnectorType(
    id = ConnectorId(json.child("id").getString()),
    name = json.child("name").getString(),
    scheme = json.child("scheme").getStringOrNull(),
    compatible = json.child("compatible").getListOrNull().orEmpty().map { it.getString() }
)
