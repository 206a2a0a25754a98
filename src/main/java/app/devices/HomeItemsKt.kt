/*
 * Builds the home screen: cards for nearby stations, inbox items, news and recent invoices, each
 * rendered from the shared app state. On attach, home sends its first load messages, then binds
 * several state streams. Each binding either sends a load message or puts placeholders, empty
 * cards, error cards or content cards into a HorizontalListView. User actions go back through
 * send, and one-off results such as payments are cleared with a reset message once they are shown.
 * Pull-to-refresh sends refresh messages again, and its spinner follows the refresh fields of four
 * results.
 */
package app.devices

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.StationAction
import app.action.InboxMsg
import app.action.InvoiceMsg
import app.action.NewsAction as NewsMsg
import app.action.PaymentMsg
import app.action.StationListAction
import app.action.TermsEvents
import app.api.ApiError
import app.charging.Area
import app.charging.Distance
import app.charging.InboxItem
import app.charging.Station
import app.charging.lastPayment
import app.charging.payByCard
import app.data.prefs.CurrentLocation
import app.data.prefs.showRememberCardDialog
import app.data.prefs.showGdprDialog
import app.data.prefs.scrollSubject
import app.data.prefs.tabSubject
import app.dates.format
import app.http.Result2
import app.http.DataState
import app.http.ListItem
import app.http.Async
import app.http.describeError
import app.http.fromHtmlCompat
import app.http.hasHttpCode
import app.http.latestToPair
import app.http.latestToQuadruple
import app.http.latestToTriple
import app.http.logError
import app.http.setLoadingState
import app.http.showAs
import app.http.subscribeOnce
import app.http.toTwoDecimals
import app.http.valueOrNull
import app.http.whenAttached
import app.news.LastPayment
import app.news.NewsCategory
import app.news.NewsItem
import app.news.Screen
import app.news.view.openNewsDetail
import app.news.view.openNewsList
import app.store.send
import app.base.state
import ui.inbox.openForYouActivity as openForYou
import ui.inbox.openInboxDetail
import app.ui.invoice.openInvoiceDetail
import app.data.store.modalVisibleSubject
import app.ui2.activity
import app.ui2.color
import app.ui2.getString
import app.ui2.getStringForContext
import app.ui2.goneWhen
import app.ui2.loadImage
import app.ui2.openUrl
import app.ui2.preferences
import app.ui2.screenWidth
import app.ui2.setImageLink
import app.ui2.sharedPrefs
import app.ui2.showLoading
import app.ui2.showSnackbar
import app.ui2.showSnackbarRes
import app.ui2.staticMapUrl
import app.ui2.setVisibleIf
import com.facebook.drawee.view.SimpleDraweeView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.subjects.BehaviorSubject
import common.HorizontalListView
import sk.zse.drive.R
import ui.station.startStationActivity

/**
 * Wraps a single home_empty_item in a list, so a section with no data shows one card with the
 * given picture and text instead of its usual items.
 */
private fun emptyItems(drawableId: Int, text: String): List<ListItem> {
    return listOf(R.layout.home_empty_item.showAs {
        findViewById<TextView>(R.id.home_empty_text).text = text
        findViewById<ImageView>(R.id.home_empty_image).setImageResource(drawableId)
    })
}

/**
 * Returns one home_error card; tapping its error_refresh view calls refresh, which callers use to
 * send the failed load again. A null errorText leaves the text empty, since TextView treats null
 * as empty text.
 */
fun errorItems(errorText: String?, refresh: () -> Unit): List<ListItem> {
    return listOf(R.layout.home_error.showAs {
        findViewById<TextView>(R.id.error_text).text = errorText
        findViewById<TextView>(R.id.error_refresh).setOnClickListener { refresh() }
    })
}

/**
 * Makes an inbox card 80% of the screen width, so a 1080-wide screen gives 864. Title and text go
 * through fromHtmlCompat and then toString, which keeps the plain text and drops any styling
 * spans. Tapping the card opens the inbox detail for this item.
 */
private fun forYouCard(forYouItem: InboxItem): ListItem {
    return R.layout.home_for_you.showAs {
        val params = layoutParams
        params.width = (activity.screenWidth() * 0.8).toInt()
        layoutParams = params

        findViewById<SimpleDraweeView>(R.id.for_you_image).loadImage(forYouItem.imageUrl, null, 180)
        findViewById<TextView>(R.id.for_you_title).text = forYouItem.title.fromHtmlCompat().toString()
        findViewById<TextView>(R.id.for_you_text).text = forYouItem.text.fromHtmlCompat().toString()
        setOnClickListener { openInboxDetail(forYouItem) }
    }
}

/**
 * Makes a news card with the same 80% width as the other home cards. Only TECHNICAL news gets the
 * warning icon; every other category falls through to the info icon. Tapping opens the news
 * detail.
 */
private fun newsCard(item: NewsItem): ListItem {
    return R.layout.home_news.showAs {
        val params = layoutParams
        params.width = (activity.screenWidth() * 0.8).toInt()
        layoutParams = params

        findViewById<ImageView>(R.id.home_news_image).setImageResource(when (item.category) {
            NewsCategory.TECHNICAL -> R.drawable.ic_news_warning
            else -> R.drawable.ic_news_info
        })
        findViewById<TextView>(R.id.home_news_title).text = item.title.fromHtmlCompat().toString()
        findViewById<TextView>(R.id.home_news_description).text = item.text.fromHtmlCompat().toString()
        setOnClickListener { openNewsDetail(item) }
    }
}

/**
 * Wires the home view. locationPermissionGranted is both read and written here: the stations error
 * card pushes a new permission answer into it, and that answer drives both station bindings below.
 * The three messages at the start are sent before any binding is set up.
 */
fun View.home(locationPermissionGranted: BehaviorSubject<Boolean>) {
    whenAttached {
        send(InvoiceMsg.LoadUserHomeInvoices)
        send(PaymentMsg.StartPaymentMethod)
        send(TermsEvents.Show)

        // Reload stations, news, inbox and invoices for the current filter and location
        findViewById<SwipeRefreshLayout>(R.id.home_refresh).setOnRefreshListener {
            // The refresh reads the filter and the location once each, nesting the reads so both
            // are known before stations are requested. With a null location the station request is
            // skipped, but news is still refreshed with that null location and the inbox is
            // refreshed too. Invoices are refreshed at once, without waiting for either read.
            subscribeOnce(state.filter) { filter ->
                subscribeOnce(state.currentLocation) { location ->
                    val position = location.location
                    if (position != null) {
                        // Reads the current stations result once. Stations that are already loaded
                        // get RefreshHomeStations; any other state, such as failed or not started,
                        // gets GetHomeStations.
                        state.stations.take(1).subscribe { stations ->
                            if (stations is Result2.Success) {
                                send(StationListAction.RefreshHomeStations(Area(position, Int.MAX_VALUE), filter))
                            } else {
                                send(StationListAction.GetHomeStations(Area(position, Int.MAX_VALUE), filter))
                            }
                        }
                    }
                    send(NewsMsg.RefreshNews(location.location))
                    send(InboxMsg.Refresh)
                }
            }
            send(InvoiceMsg.Refresh)
        }

        // Handle auto payments result
        bind(state.autoPayments) { autoPayments ->
            if (autoPayments is Result2.Failure) {
                // A 409 (HTTP Conflict) shows the collided message; any other error is logged and
                // described. Failure and success both send ResetAutomaticPayments, so each result
                // is acted on once. Pending and Idle do nothing. Success also hides the modal
                // through modalVisibleSubject.
                activity.findViewById<CoordinatorLayout>(R.id.main_coordinator).showSnackbar(
                        if (autoPayments.error.hasHttpCode(409)) getString(R.string.automatic_payments_collided)
                        else autoPayments.error.logError().describeError(context).orEmpty())
                send(InvoiceMsg.ResetAutomaticPayments)
            } else if (autoPayments is Result2.Success) {
                modalVisibleSubject.onNext(false)
                send(InvoiceMsg.ResetAutomaticPayments)
            }
        }

        // distinctUntilChanged drops a quadruple equal to the one before it, and
        // initComfortPayment is de-duplicated on its own first. The invoices section is hidden
        // when invoices fail and, on success, shown only when there is at least one invoice.
        bind(latestToQuadruple(state.homeInvoices, state.profile, state.initComfortPayment.distinctUntilChanged(), state.acceptPrivacy).distinctUntilChanged()) { (invoices, profile, comfortPayment, acceptPrivacy) ->
            findViewById<LinearLayout>(R.id.home_invoices_section).goneWhen(invoices is Result2.Failure)

            // Once acceptPrivacy carries a value, TermsEvents.Show is sent again on every distinct
            // emission of the quadruple.
            if (acceptPrivacy.valueOrNull() != null) {
                send(TermsEvents.Show)
            }

            // While invoices are Pending, the list holds a single loading card at 80% width. Idle
            // leaves the list as it was.
            if (invoices == Result2.Pending) {
                findViewById<HorizontalListView>(R.id.home_invoices_list).setItems(listOf(R.layout.home_news_loading.showAs {
                    val params = layoutParams
                    params.width = (activity.screenWidth() * 0.8).toInt()
                    layoutParams = params
                    showLoading()
                }))
            } else if (invoices is Result2.Success) {
                findViewById<LinearLayout>(R.id.home_invoices_section).setVisibleIf(invoices.value.data.orEmpty().isNotEmpty())

                findViewById<HorizontalListView>(R.id.home_invoices_list).setItems(listOf(R.layout.home_news_loading.showAs {
                    val params = layoutParams
                    params.width = (activity.screenWidth() * 0.8).toInt()
                    layoutParams = params
                    showLoading()
                }))

                // Shows at most five invoices. The pay button depends on state: an unpaid invoice
                // starts a payment and a paid one opens the invoice detail. A tap elsewhere on the
                // card always opens the detail.
                findViewById<HorizontalListView>(R.id.home_invoices_list).setItems(invoices.value.data.orEmpty().take(5).map { invoice ->
                    R.layout.home_invoice_item.showAs {
                        findViewById<TextView>(R.id.invoice_item_home_name).text = getString(R.string.invoice) + " " + invoice.invoiceNumber
                        findViewById<TextView>(R.id.invoice_item_home_date).text = getString(R.string.invoice_issued) + " " + invoice.createdAt?.format("dd MMMM yyyy")
                        findViewById<TextView>(R.id.invoice_item_home_pay_text).text = when {
                            // Unpaid invoices show the pay label with the price in euros and paid
                            // ones show the paid label. The price text below shows the amount in
                            // both cases.
                            invoice.isUnpaid -> getString(R.string.invoice_pay) + " " + invoice.price.toTwoDecimals() + " €"
                            else -> getString(R.string.invoice_state_paid)
                        }
                        findViewById<TextView>(R.id.invoice_item_home_price).text = invoice.price.toTwoDecimals().toString() + " €"
                        findViewById<CardView>(R.id.invoice_home_item_pay).setOnClickListener {
                            if (invoice.isUnpaid) {
                                // Only an explicit false blocks payment. A missing profile or
                                // privacy consent falls through to the payment path.
                                if (profile.valueOrNull()?.data?.privacy?.approved == false) {
                                    showGdprDialog()
                                } else {
                                    // When paying by card with an empty saved-card list, the user
                                    // is asked to remember a card first, and the click returns
                                    // before anything is stored or sent. A null profile or a null
                                    // card list makes the check false, so payment goes ahead.
                                    if (preferences.payByCard && profile.valueOrNull()?.data?.cards?.isEmpty() == true) {
                                        showRememberCardDialog(invoice.id, Screen.HOME)
                                        return@setOnClickListener
                                    }
                                    // Stores the HOME screen and this invoice id as the last
                                    // payment before InitComfortPayment is sent.
                                    context.sharedPrefs.lastPayment = LastPayment(Screen.HOME, invoice.id)
                                    send(InvoiceMsg.InitComfortPayment(invoice.id))
                                }
                            } else {
                                openInvoiceDetail(invoice.id)
                            }
                        }

                        // Unpaid invoices get the primary colour on the pay button; paid ones get
                        // the divider colour.
                        findViewById<CardView>(R.id.invoice_home_item_pay).setCardBackgroundColor(color(if (invoice.isUnpaid) R.color.colorPrimary else R.color.divider))
                        // The spinner shows only while the comfort payment is Pending, and only on
                        // the card whose id matches the last payment's invoice id. Every other
                        // card keeps its pay text.
                        findViewById<CardView>(R.id.invoice_home_item_pay).setLoadingState(
                                comfortPayment is Result2.Pending && preferences.lastPayment?.invoiceID == invoice.id,
                                findViewById<TextView>(R.id.invoice_item_home_pay_text),
                                findViewById<ProgressBar>(R.id.invoice_item_home_payment_process))

                        // This check runs inside each card's setup, so it repeats for every
                        // invoice card that is rendered.
                        if (acceptPrivacy is Result2.Failure) {
                            activity.findViewById<CoordinatorLayout>(R.id.main_coordinator).showSnackbar(acceptPrivacy.error.logError().describeError(context).orEmpty())
                            send(TermsEvents.Show)
                        } else if (acceptPrivacy is Result2.Success) {
                            send(TermsEvents.Show)
                        }

                        // Both outcomes end with ResetComfortPayment after being handled, once, by
                        // the card of the invoice being paid.
                        val paying = preferences.lastPayment?.invoiceID == invoice.id
                        // Through paymentErrorText, a 409 shows payment_in_process and any other
                        // error shows payment_general_error.
                        if (comfortPayment is Result2.Failure && paying) {
                            activity.findViewById<CoordinatorLayout>(R.id.main_coordinator).showSnackbar(paymentErrorText(comfortPayment.error))
                            send(InvoiceMsg.ResetComfortPayment)
                        } else if (comfortPayment is Result2.Success && paying) {
                            // Open invoice url
                            context.openUrl(comfortPayment.value.data!!.url) {
                                this@home.findViewById<CoordinatorLayout>(R.id.home_coordinator).showSnackbarRes(R.string.payment_no_browser)
                            }
                            send(InvoiceMsg.ResetComfortPayment)
                        }

                        // Tapping the card body opens the detail whatever the paid state is.
                        setOnClickListener { openInvoiceDetail(invoice.id) }
                    }
                })
            }
        }

        // Load stations
        bind(latestToTriple(
                locationPermissionGranted.distinctUntilChanged(),
                state.currentLocation.filter { it.location != null }.take(1).startWith(CurrentLocation(null)),
                state.stations
        )) { (enabled, location, stations) ->
            if (!enabled) {
                findViewById<HorizontalListView>(R.id.home_stations_recycler).setItems(errorItems(getString(R.string.location_disable)) {
                    // The retry asks for fine location through RxPermissions and pushes the first
                    // answer into locationPermissionGranted. Because both readers apply
                    // distinctUntilChanged, only a changed answer runs the station bindings again.
                    RxPermissions(activity).request("android.permission.ACCESS_FINE_LOCATION").take(1).subscribe { locationPermissionGranted.onNext(it) }
                })
            } else if (stations is Result2.Pending || location.location == null) {
                // Two loading cards stand in for the station list. They also show when stations
                // are loaded but no location is known yet.
                findViewById<HorizontalListView>(R.id.home_stations_recycler).setItems(listOf(
                        R.layout.home_station_loading.showAs {
                            val params = layoutParams
                            params.width = (activity.screenWidth() * 0.8).toInt()
                            layoutParams = params
                            showLoading()
                        }
                ) + R.layout.home_station_loading.showAs {
                    val params = layoutParams
                    params.width = (activity.screenWidth() * 0.8).toInt()
                    layoutParams = params
                    showLoading()
                })
            }
        }

        // Should refresh recycler views
        bind(latestToQuadruple(state.stations, state.news, state.inbox, state.homeInvoices)) { (stations, news, inbox, invoice) ->
            findViewById<SwipeRefreshLayout>(R.id.home_refresh).isRefreshing =
                    stations.valueOrNull()?.refresh is Async.Loading ||
                    news.valueOrNull()?.refresh is Async.Loading ||
                    inbox.valueOrNull()?.refresh is Async.Loading ||
                    invoice.valueOrNull()?.refresh is Async.Loading
        }

        // Load nearest stations
        bind(latestToTriple(
                state.filter,
                locationPermissionGranted.distinctUntilChanged(),
                state.currentLocation.filter { it.location != null }.take(1).startWith(CurrentLocation(null))
        )) { (filter, _, location) ->
            if (location.location != null) {
                // Runs when the filter changes, the permission value changes or the first location
                // arrives. The permission value itself is ignored, and nothing is requested until
                // a location is known. Loaded stations get UpdateHomeStations and anything else
                // gets GetHomeStations, while pull-to-refresh uses RefreshHomeStations instead.
                state.stations.take(1).subscribe { stations ->
                    if (stations is Result2.Success) {
                        send(StationListAction.UpdateHomeStations(Area(location.location, Int.MAX_VALUE), filter))
                    } else {
                        send(StationListAction.GetHomeStations(Area(location.location, Int.MAX_VALUE), filter))
                    }
                }
            }
        }

        // Shows up to five station cards, each given its entry from the distance map by station
        // id. A station with no entry gets null and shows "?? km". An empty success shows the
        // empty card.
        bind(latestToPair(state.stations, state.stationDistances)) { (stations, distances) ->
            if (stations is Result2.Success) {
                findViewById<HorizontalListView>(R.id.home_stations_recycler).setItems(
                        if (stations.value.data.orEmpty().isEmpty())
                            emptyItems(R.drawable.img_no_searches, getString(R.string.home_nearest_station_empty))
                        else
                            stations.value.data.orEmpty().take(5).map { station -> stationCard(station, distances[station.id]) }
                )
            } else if (stations is Result2.Failure) {
                findViewById<HorizontalListView>(R.id.home_stations_recycler).setItems(errorItems(stations.error.logError().describeError(context)) {
                    // The retry waits for a non-null location, so only non-null locations reach
                    // the !! below. It then makes the same update-or-get choice as the
                    // nearest-station binding.
                    subscribeOnce(state.filter) { filter ->
                        subscribeOnce(state.currentLocation.filter { it.location != null }) { location ->
                            state.stations.take(1).subscribe { result ->
                                if (result is Result2.Success) {
                                    send(StationListAction.UpdateHomeStations(Area(location.location!!, Int.MAX_VALUE), filter))
                                } else {
                                    send(StationListAction.GetHomeStations(Area(location.location!!, Int.MAX_VALUE), filter))
                                }
                            }
                        }
                    }
                })
            }
        }

        // An Idle inbox sends GetInbox. The result that follows comes back into this binding and
        // is rendered.
        bind(state.inbox) { inbox ->
            if (inbox is Result2.Idle) {
                send(InboxMsg.GetInbox)
            } else if (inbox is Result2.Success) {
                findViewById<HorizontalListView>(R.id.home_for_you_recycler).setItems(
                        if (inbox.value.data.orEmpty().isEmpty())
                            emptyItems(R.drawable.img_empty_no_messages, getString(R.string.home_for_you_empty))
                        else
                            inbox.value.data.orEmpty().take(5).map { forYouCard(it) }
                )
            } else if (inbox is Result2.Pending) {
                // Two loading cards stand in for the inbox while it is Pending.
                findViewById<HorizontalListView>(R.id.home_for_you_recycler).setItems(listOf(
                        R.layout.home_for_you_loading.showAs {
                            val params = layoutParams
                            params.width = (activity.screenWidth() * 0.8).toInt()
                            layoutParams = params
                            showLoading()
                        }
                ) + R.layout.home_for_you_loading.showAs {
                    val params = layoutParams
                    params.width = (activity.screenWidth() * 0.8).toInt()
                    layoutParams = params
                    showLoading()
                })
            } else if (inbox is Result2.Failure) {
                findViewById<HorizontalListView>(R.id.home_for_you_recycler).setItems(errorItems(inbox.error.logError().describeError(context)) {
                    send(InboxMsg.GetInbox)
                })
            }
        }

        // takeUntil passes locations up to and including the first non-null one. News placeholders
        // show while news is Pending or no location is known yet; success and failure are rendered
        // by the news binding below.
        bind(latestToPair(state.currentLocation.takeUntil { it.location != null }, state.news)) { (location, news) ->
            if (news is Result2.Pending || location.location == null) {
                findViewById<HorizontalListView>(R.id.home_news_recycler).setItems(listOf(
                        R.layout.home_news_loading.showAs {
                            val params = layoutParams
                            params.width = (activity.screenWidth() * 0.8).toInt()
                            layoutParams = params
                            showLoading()
                        }
                ) + R.layout.home_news_loading.showAs {
                    val params = layoutParams
                    params.width = (activity.screenWidth() * 0.8).toInt()
                    layoutParams = params
                    showLoading()
                })
            }
        }

        // News
        bind(state.currentLocation
                .take(2)
                .doOnNext { send(NewsMsg.GetNews(it.location)) }
                .switchMap { location ->
                    state.news.map { it to location }
                }) { (news, location) ->
            if (news is Result2.Success) {
                findViewById<HorizontalListView>(R.id.home_news_recycler).setItems(
                        if (news.value.data.orEmpty().isEmpty())
                            emptyItems(R.drawable.img_empty_no_messages, getString(R.string.home_news_empty))
                        else
                            news.value.data.orEmpty().take(5).map { newsCard(it) }
                )
            } else if (news is Result2.Failure) {
                findViewById<HorizontalListView>(R.id.home_news_recycler).setItems(errorItems(news.error.logError().describeError(context)) {
                    send(NewsMsg.GetNews(location.location))
                })
            }
        }

        // The for-you and news links open their full lists.
        findViewById<LinearLayout>(R.id.home_for_you_more).setOnClickListener { openForYou() }
        findViewById<LinearLayout>(R.id.home_news_more).setOnClickListener { openNewsList() }
        // Unlike the other two links, this one opens no screen: it pushes the same value to both
        // the shared tab subject and the scroll subject.
        findViewById<LinearLayout>(R.id.home_invoices_more).setOnClickListener {
            tabSubject.onNext(3)
            scrollSubject.onNext(3)
        }
    }
}

/**
 * Maps a payment error to text: 409 gives payment_in_process and any other error gives
 * payment_general_error. paymentErrorText below gives the same mapping when called on a View.
 */
fun Context.paymentErrorMessage(error: ApiError): String {
    return getStringForContext(when {
        error.hasHttpCode(409) -> R.string.payment_in_process
        else -> R.string.payment_general_error
    })
}

fun View.paymentErrorText(error: ApiError): String {
    return getString(when {
        error.hasHttpCode(409) -> R.string.payment_in_process
        else -> R.string.payment_general_error
    })
}

/**
 * Builds a station card. Its setup sends StationAction.GetDistance from the first non-null current
 * location to the station, using the geo_web_key string. The distance text shows the given
 * distance only when it is a Success, and "?? km" otherwise.
 */
fun stationCard(station: Station, distance: Result2<ApiError, DataState<Distance>>?): ListItem {
    return R.layout.home_station.showAs {
        subscribeOnce(state.currentLocation.filter { it.location != null }) {
            send(StationAction.GetDistance(station.id, it.location!!, station.location, getString(R.string.geo_web_key)))
        }

        findViewById<TextView>(R.id.home_map_distance).text = if (distance is Result2.Success) distance.value.data?.distance else "?? km"

        val params = layoutParams
        params.width = (activity.screenWidth() * 0.8).toInt()
        layoutParams = params

        findViewById<ImageView>(R.id.home_map_logo).setImageResource(station.icon)
        // The map picture is a static map centred on the station's coordinates, built with the
        // geo_api_key string.
        findViewById<SimpleDraweeView>(R.id.home_map_image)
                .setImageLink(staticMapUrl(station.location.latitude, station.location.longitude, getString(R.string.geo_api_key)))
        findViewById<TextView>(R.id.home_map_name).text = station.name
        // Street and city are joined with ", ", skipping null or blank parts. A street "Main 1"
        // with a blank city gives "Main 1", and both blank gives empty text.
        findViewById<TextView>(R.id.home_map_address).text = listOf(station.address.street, station.address.city)
                .filter { !it.isNullOrBlank() }.joinToString(", ")

        setOnClickListener { activity.startStationActivity(station.id) }
    }
}

// The image and text of an inbox item and the category and text of a news item, as the cards show them.
private val InboxItem.imageUrl: String get() = cover
private val InboxItem.text: String get() = content
private val NewsItem.category: NewsCategory get() = type
private val NewsItem.text: String get() = content
