/*
 * Turns the App into the app's single store. onCreate builds one HTTP client and wraps it as http
 * and httpMultiPart, rebuilds the first AppState from the default preferences and starts the
 * feedback loop with the photo helpers and HTTP functions that reduce needs. It then writes five
 * state fields back to the preferences whenever they change. Screens push actions through dispatch
 * into events, and read per-field streams built by select from the state subject. The loop has to
 * be running before those streams emit anything.
 */
package app

import android.app.Application
import android.media.ExifInterface
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import app.action.Action
import app.action.AppState
import app.action.reduce
import app.charging.EvseConnectorId
import app.charging.HistoryKey
import app.charging.SpotsKey
import app.charging.StationId
import app.charging.getChargingStatus
import app.charging.getCurrentLocation
import app.charging.getFilter
import app.charging.getFirebaseToken
import app.charging.getSession
import app.charging.setChargingStatus
import app.charging.setCurrentLocation
import app.charging.setFilter
import app.charging.setFirebaseToken
import app.charging.setSession
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.Result2
import app.http.execute
import app.http.executeMultipart
import app.http.runFeedbackLoop
import app.http.runIo
import app.news.InvoiceId
import app.ui2.getDefaultPreferences
import com.facebook.drawee.backends.pipeline.Fresco
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The application and the app's store: one AppState, changed only by `reduce` in the feedback loop,
 * whose effects run on IO threads and feed their actions back in. Screens send actions through
 * dispatch and read the state through the accessors below, each one field on the main thread.
 */
open class App : Application() {
	/**
	 * Serialized so that onNext may be called from the main thread and from IO threads at once
	 * without breaking the Rx contract; every action, from a screen or from an effect, enters
	 * here.
	 */
	private val events = PublishSubject.create<Action>().toSerialized()
	/**
	 * A BehaviorSubject keeps the latest state, so each new subscriber, such as a screen opened
	 * later, gets the current value at once before any further changes.
	 */
	private val state = BehaviorSubject.create<AppState>()
	/**
	 * Set in onCreate, so reading it before onCreate runs throws
	 * UninitializedPropertyAccessException; reduce receives these function values rather than the
	 * client itself.
	 */
	lateinit var http: (Request) -> Result<NetworkError, Response>
	lateinit var httpMultiPart: (Request) -> Result<NetworkError, Response>
	/**
	 * Holds the feedback loop's subscription for the life of the process.
	 */
	lateinit var loop: Disposable

	/** Copies a picked or taken photo into the app's file. */
	val mediumStore: (File, Uri) -> Unit = { file, uri ->
		contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
	}

	/** The EXIF orientation of a photo. */
	val mediumOrientation: (Uri) -> Int = { uri ->
		contentResolver.openInputStream(uri)!!.use {
			// Falls back to ORIENTATION_NORMAL when the photo has no orientation tag; the !! on
			// openInputStream throws if the resolver returns no stream for the uri.
			ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
		}
	}

	/**
	 * Order matters: image loading and the HTTP functions must exist before the loop starts,
	 * because reduce captures http and httpMultiPart when the loop is built.
	 */
	override fun onCreate() {
		super.onCreate()
		initImageLoading()
		// One client is shared by plain and multipart requests, with a 30-second limit on
		// connecting and on reading each response.
		val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
		http = { execute(client, it) }
		httpMultiPart = { executeMultipart(client, it) }

		val prefs = getDefaultPreferences()
		// The device id is made once and stored; later launches read the same value back, and
		// apply writes it to disk asynchronously.
		val deviceId = prefs.getString("DEVICE_ID", null)
			?: UUID.randomUUID().toString().also { prefs.edit().putString("DEVICE_ID", it).apply() }
		// Only these persisted fields are restored; every other AppState field starts at its
		// default, so results from before a restart are not kept.
		val initial = AppState(
			deviceId = deviceId,
			session = prefs.getSession(),
			firebaseToken = prefs.getFirebaseToken(),
			filter = prefs.getFilter(),
			currentLocation = prefs.getCurrentLocation(),
			chargingState = prefs.getChargingStatus(),
		)
		// Effects are run by runIo, which feeds their resulting actions back into events; errors
		// from the loop are only printed.
		loop = runFeedbackLoop(events, state, initial, { runIo(it, events) }, { it.printStackTrace() }) { s, a ->
			reduce(mediumStore, mediumOrientation, httpMultiPart, http, s, a)
		}
		// distinctUntilChanged means preferences are written only when this field's value changes
		// by equals, not on every state emission, including the first state emitted.
		state.map { it.session }.distinctUntilChanged().subscribe { prefs.setSession(it) }
		state.map { it.filter }.distinctUntilChanged().subscribe { prefs.setFilter(it) }
		state.map { it.chargingState }.distinctUntilChanged().subscribe { prefs.setChargingStatus(it) }
		state.map { it.currentLocation }.distinctUntilChanged().subscribe { prefs.setCurrentLocation(it) }
		state.map { it.firebaseToken }.distinctUntilChanged().subscribe { prefs.setFirebaseToken(it) }

		// The listener receives the session stream that select delivers on the main thread.
		ProcessLifecycleOwner.get().lifecycle.addObserver(ForegroundBackgroundListener(this, observeSession()))
	}

	/** Overridden on the JVM (tests and the start command): Fresco's native code is built for Android. */
	protected open fun initImageLoading() {
		// Fresco needs the Application context.
		Fresco.initialize(this)
	}

	/** Sends an action into the loop. */
	fun dispatch(action: Action) = events.onNext(action)

	/**
	 * Example: if a reduce changes only login, subscribers of observeSession get no emission,
	 * because the mapped session still equals the previous one.
	 */
	private fun <T : Any> select(field: (AppState) -> T): Observable<T> =
		state.map { field(it) }.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())

	// Each accessor projects one AppState field.
	fun observeSession() = select { it.session }
	/**
	 * Aliases build a new select chain on each call or property read rather than sharing one
	 * stream.
	 */
	val session get() = observeSession()
	fun sessionState() = observeSession()
	val authState get() = select { it.authorization }
	val authorizationState get() = authState
	fun authorizationState() = authState
	fun loginState() = select { it.login }
	fun registrationStates() = select { it.register }
	fun profileState() = select { it.profile }
	fun profileStream() = profileState()
	fun userProfile() = profileState()
	fun user() = profileState()
	val profile get() = profileState()
	fun unloggedProfileState() = select { it.unloggedProfile }
	fun editStates() = select { it.updateProfile }
	fun changePasswordState() = select { it.resetPassword }
	fun forgotPasswordState() = select { it.forgotPassword }
	val logoutState get() = select { it.logout }
	fun logoutState() = logoutState
	fun unregisterCardState() = select { it.unregisterCard }
	fun forYouState() = select { it.actions }
	fun deleteAccountState() = select { it.disableAccount }
	fun devicesState() = select { it.devices }
	fun unregisterDeviceState() = select { it.unregisterDevice }
	val programsState get() = select { it.programs }
	val submitState get() = select { it.changeProgram }
	val rfidState get() = select { it.requestRDIF }
	val countries get() = select { it.countries }
	val termsState get() = select { it.terms }
	val privacyState get() = select { it.privacy }
	val termsAcceptance get() = select { it.acceptTerms }
	fun termsAcceptance() = termsAcceptance
	val privacyAcceptance get() = select { it.acceptPrivacy }
	val acceptPrivacy get() = privacyAcceptance
	fun manufacturers() = select { it.manufacturers }
	/**
	 * A manufacturer whose cars were never requested has no map entry and reads as Idle until
	 * GetCars adds one.
	 */
	fun cars(manufacturerId: String) = select { it.cars[manufacturerId] ?: Result2.Idle }
	fun addCarState() = select { it.addCarState }
	fun addCarResult() = select { it.addCar }
	fun removeCarState() = select { it.removeCar }
	val carDetailState get() = removeCarState()
	val connectorsState get() = select { it.connectorTypes }
	val tempFilterConnectors get() = select { it.tempFilterConnectors }
	val tempFilter get() = select { it.tempFilter }
	val filter get() = select { it.filter }
	val area get() = select { it.area }
	val currentLocation get() = select { it.currentLocation }
	val chargeSpots get() = select { it.stations }
	val stations get() = select { it.homeStations }
	/**
	 * The keyed accessors below default to Idle in the same way when the key is absent.
	 */
	fun distance(id: StationId) = select { it.distance[id] ?: Result2.Idle }
	val stationDistances get() = select { it.distance }
	fun searchChargeSpots(key: SpotsKey) = select { it.searchStations[key] ?: Result2.Idle }
	fun stationDetail(id: StationId) = select { it.stationDetails[id] ?: Result2.Idle }
	fun validateStation(id: EvseConnectorId) = select { it.validateStation[id] ?: Result2.Idle }
	fun validateConnector(id: EvseConnectorId) = validateStation(id)
	fun chargingState() = select { it.chargingState }
	fun chargingStatus() = select { it.chargingStatus }
	fun history(key: HistoryKey) = select { it.chargingHistory[key] ?: Result2.Idle }
	fun chargingHistory(month: HistoryKey) = history(month)
	fun stopStatus() = select { it.stopCharging }
	fun chargeSummaryState() = stopStatus()
	fun startCharging() = select { it.startCharging }
	fun chargingInitState() = startCharging()
	fun startChargingState() = startCharging()
	fun privateStation() = select { it.privateStation }
	fun wallboxState() = select { it.changeLowTariff }
	fun chargePreview() = select { it.chargingPreview }
	fun paymentState() = select { it.initPayment }
	val rateStationState get() = select { it.rateStation }
	fun helpState() = select { it.help }
	fun reportIncidentState() = select { it.reportIncident }
	fun photoUploads() = select { it.photosState }
	fun inboxState() = select { it.inbox }
	val inbox get() = inboxState()
	val news get() = select { it.news }
	val invoicesState get() = select { it.invoices }
	val unpaidInvoicesState get() = select { it.unpaidInvoices }
	val homeInvoices get() = select { it.homeInvoices }
	fun invoiceDetail(id: InvoiceId) = select { it.invoiceDetail[id] ?: Result2.Idle }
	fun invoiceFile() = select { it.pdf }
	val initComfortPayment get() = select { it.initComfortPayment }
	fun rememberedState() = select { it.rememberCard }
	fun automaticPayment() = select { it.automaticPayments }
	val autoPayments get() = automaticPayment()
	/**
	 * The snack bar state of the whole app, shared by every screen.
	 */
	fun infoBarState() = select { it.snackBarState }
	// The StartPayment result: the payment gateway's page to open.
	fun paymentUrl() = select { it.startPayment }
}
