/*
 * Gathers the whole client state in one immutable snapshot: the device and push token, the
 * session, the current location, the map area and filters, and one slot for each server request.
 * Most slots are a Result2 of ApiError over a DataState payload, and each starts as Result2.Idle.
 * Slots that can hold several requests at once are maps keyed by station, filter, search key,
 * history key, invoice, connector, photo Uri or a string for cars, and each starts empty.
 * Non-request state has its own starting values: SessionState.EmptyState, a CurrentLocation with
 * null, ChargingState.Idle, AddCarModelAction.Idle and InfoBarState.Hidden. Since every field is a
 * val, changing any slot means building a new AppState, for example with copy, which keeps every
 * field that is not named.
 */
package app.action

import app.charging.AddCarModelAction
import app.charging.Area
import app.charging.ChargingInfo
import app.charging.ChargingPreviewState
import app.charging.ChargingState
import app.charging.ChargingStatus
import app.charging.ConnectorType
import app.charging.Country
import app.charging.Device
import app.charging.EvseConnectorId
import app.charging.Filter
import app.charging.FirebaseToken
import app.charging.GeoLocation
import app.charging.Help
import app.charging.History
import app.charging.HistoryItem
import app.charging.HistoryKey
import app.charging.InboxItem
import app.charging.BearerToken
import app.charging.Car
import app.charging.Distance
import app.charging.LoginResult
import app.charging.Manufacturer
import app.charging.PhotoEvent
import app.charging.PrivateStation
import app.charging.Privacy
import app.charging.Programs
import app.charging.RegisteredUser
import app.charging.Search as SearchResult
import app.charging.SessionState
import app.charging.SpotsKey
import app.charging.Station
import app.charging.StationDetail
import app.charging.ValidateStationDetail
import app.charging.StationId
import app.charging.Terms
import app.charging.UploadedPhoto
import app.charging.User
import app.charging.UserProfile
import app.charging.Outcome
import app.data.prefs.CurrentLocation
import app.http.DataState
import app.http.Result2
import app.news.ComfortPaymentState
import app.news.Invoice
import app.news.InvoiceId
import app.news.InfoBarState
import app.news.NewsItem
import app.news.PaymentStart
import app.news.RememberedState
import android.net.Uri
import java.io.InputStream
import app.api.ApiError

/**
 * Only deviceId and firebaseToken lack defaults, so a new state needs just those two, and every
 * other field starts in its listed state. In a keyed map, a missing key has no entry at all, which
 * is not the same as a key stored as Idle. logout holds a bare BearerToken rather than a
 * DataState, unlike the other request slots. The area starts at the coordinates given with radius
 * 4000000. filter, tempFilter and tempFilterConnectors are separate fields that each start as a
 * fresh Filter(), so changing one leaves the others as they were. equals and hashCode cover all
 * constructor fields, including the InputStream in pdf.
 */
data class AppState(
    val deviceId: String,

    val session: SessionState = SessionState.EmptyState,
    val currentLocation: CurrentLocation = CurrentLocation(null),
    val distance: Map<StationId, Result2<ApiError, DataState<Distance>>> = emptyMap(),
    val manufacturers: Result2<ApiError, DataState<List<Manufacturer>>> = Result2.Idle,
    val cars: Map<String, Result2<ApiError, DataState<List<Car>>>> = emptyMap(),
    val authorization: Result2<ApiError, DataState<BearerToken>> = Result2.Idle,
    val inbox: Result2<ApiError, DataState<List<InboxItem>>> = Result2.Idle,
    val news: Result2<ApiError, DataState<List<NewsItem>>> = Result2.Idle,
    val subscribePushNotifications: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val unsubscribePushNotifications: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val register: Result2<ApiError, DataState<RegisteredUser>> = Result2.Idle,
    val login: Result2<ApiError, DataState<Pair<BearerToken, LoginResult>>> = Result2.Idle,
    val logout: Result2<ApiError, BearerToken> = Result2.Idle,
    val profile: Result2<ApiError, DataState<User>> = Result2.Idle,
    val terms: Result2<ApiError, DataState<Terms>> = Result2.Idle,
    val privacy: Result2<ApiError, DataState<Privacy>> = Result2.Idle,
    val acceptTerms: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val acceptPrivacy: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val chargingHistory: Map<HistoryKey, Result2<ApiError, DataState<History>>> = mapOf(),
    val connectorTypes: Result2<ApiError, DataState<List<ConnectorType>>> = Result2.Idle,
    val firebaseToken: FirebaseToken,
    val stations: Map<Filter, Result2<ApiError, DataState<Set<Station>>>> = emptyMap(),

    val homeStations: Result2<ApiError, DataState<List<Station>>> = Result2.Idle,
    val searchStations: Map<SpotsKey, Result2<ApiError, DataState<SearchResult>>> = emptyMap(),
    val area: Area = Area(
        location = GeoLocation(latitude = 49.278123, longitude = 18.894673),
        radius = 4000000
    ),
    val filter: Filter = Filter(),
    val tempFilter: Filter = Filter(),
    val tempFilterConnectors: Filter = Filter(),
    val registration: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val addCarState: AddCarModelAction = AddCarModelAction.Idle,
    val addCar: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val removeCar: Result2<ApiError, DataState<Unit>> = Result2.Idle,

    val resetPassword: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val forgotPassword: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val updateProfile: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val stationDetails: Map<StationId, Result2<ApiError, DataState<StationDetail>>> = emptyMap(),
    val sendStationComment: Map<StationId, Result2<ApiError, DataState<Unit>>> = emptyMap(),
    val stationComments: Map<StationId, Result2<ApiError, DataState<List<Any>>>> = emptyMap(),
    val chargingState: ChargingState = ChargingState.Idle,
    val chargingPreview: ChargingPreviewState = ChargingPreviewState(),
    val startCharging: Result2<ApiError, DataState<ChargingInfo>> = Result2.Idle,

    val privateStation: Result2<ApiError, DataState<PrivateStation>> = Result2.Idle,

    val stopCharging: Result2<ApiError, DataState<HistoryItem>> = Result2.Idle,
    val help: Result2<ApiError, DataState<Help>> = Result2.Idle,
    val chargingStatus: Result2<ApiError, DataState<ChargingStatus>> = Result2.Idle,
    val validateStation: Map<EvseConnectorId, Result2<ApiError, DataState<ValidateStationDetail>>> = emptyMap(),

    val rateStation: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val initPayment: Result2<ApiError, DataState<Outcome>> = Result2.Idle,
    val photosState: Map<Uri, PhotoEvent> = emptyMap(),
    val photosUpload: Map<Uri, Result2<ApiError, DataState<UploadedPhoto>>> = emptyMap(),
    val reportIncident: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val changeProgram: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val saveQuestionnaire: Result2<ApiError, DataState<Unit>> = Result2.Idle,

    val unloggedProfile: Result2<ApiError, DataState<UserProfile>> = Result2.Idle,
    val countries: Result2<ApiError, DataState<List<Country>>> = Result2.Idle,
    val actions: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val devices: Result2<ApiError, DataState<List<Device>>> = Result2.Idle,
    val unregisterDevice: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val unregisterCard: Result2<ApiError, DataState<Unit>> = Result2.Idle,
    val programs: Result2<ApiError, DataState<Programs>> = Result2.Idle,
    val requestRDIF: Result2<ApiError, DataState<Unit>> = Result2.Idle,

    val changeLowTariff: Result2<ApiError, DataState<User>> = Result2.Idle,

    val invoices: Result2<ApiError, DataState<List<Invoice>>> = Result2.Idle,
    val unpaidInvoices: Result2<ApiError, DataState<List<Invoice>>> = Result2.Idle,
    val homeInvoices: Result2<ApiError, DataState<List<Invoice>>> = Result2.Idle,
    val invoiceDetail: Map<InvoiceId, Result2<ApiError, DataState<Invoice>>> = emptyMap(),
    val pdf: Result2<ApiError, DataState<InputStream>> = Result2.Idle,

    val initComfortPayment: Result2<ApiError, DataState<ComfortPaymentState>> = Result2.Idle,
    val startPayment: Result2<ApiError, DataState<PaymentStart>> = Result2.Idle,
    val snackBarState: InfoBarState = InfoBarState.Hidden,

    val rememberCard: Result2<ApiError, DataState<RememberedState>> = Result2.Idle,

    val automaticPayments: Result2<ApiError, DataState<Unit>> = Result2.Idle,

    val disableAccount: Result2<ApiError, DataState<Unit>> = Result2.Idle,

    )
