/*
 * Shows the detail screen for one charging station. The station id arrives as JSON in the
 * "station_id" extra, which the two intent builders at the end write and station() reads.
 * station() sends GetStationDetail, then binds the station detail and distance state streams to
 * redraw the page through renderStation. renderStation builds one row per connector with
 * createConnectorItem. Tapping an available connector pushes a selection into
 * StationActivity.selectedConnector and sends ValidateStation; station() watches the matching
 * validateConnector stream to open the charge preview or show an error, and then clears the
 * selection.
 */
package ui.station

import app.action.StationAction
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiError
import app.charging3.showChargePreview
import app.charging3.showChargeableDialog
import app.charging3.showRoamingDialog
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.HorizontalListView
import app.http.DataState
import app.http.ListItem
import app.http.Result2
import app.http.errorMessage
import app.http.errorTitle
import app.http.hasHttpCode
import app.http.logError
import app.http.subscribeOnce
import app.http.showAs
import app.http.whenAttached
import app.http.combineLatestPair
import io.reactivex.Observable
import app.ui2.activity
import app.ui2.animateRotation
import app.ui2.bindProgress
import app.ui2.closeScreen
import extensions.fadeIn
import extensions.fadeOut
import app.ui2.getString
import extensions.gone
import app.ui2.inflate
import extensions.intentExtra
import extensions.isDisplayed
import extensions.isVisible
import extensions.load
import extensions.loadResource
import extensions.loadUrl
import util.startSpinning
import app.ui2.openDirections
import extensions.openLogin
import app.ui2.openUrl
import app.ui2.screenWidth
import extensions.showAlert
import extensions.showAnimated
import extensions.sizeOf
import extensions.snack
import app.ui2.staticMapUrl
import extensions.stopAnimations
import app.ui2.visible
import format.formatDistance
import androidx.core.content.ContextCompat
import app.charging.ConnectorDetail
import app.charging.ConnectorStatus
import app.charging.EvseConnectorId
import app.charging.GeoLocation
import app.charging.ProviderType
import app.charging.Distance
import app.charging.SessionState
import app.charging.StationDetail
import app.charging.StationId
import app.charging.StationPlace
import app.charging.connectorColor
import app.charging.connectorLabel
import app.charging.ConnectorType
import sk.zse.drive.R
import store.action
import app.base.AppHelpers.gson as json
import app.base.state
import io.reactivex.subjects.PublishSubject
import kotlin.math.abs

/**
 * A single shared stream for the whole process. Each station view bound in station() closes its
 * screen when anything emits Unit here.
 */
val subject: PublishSubject<Unit> = PublishSubject.create()

/**
 * Builds one connector row for the station page, filling in its icon, status colour and label,
 * type, EVSE id and price list. The click handlers pick the dialog or validation flow.
 * renderStation adds the returned view to connectors_linear itself.
 */
private fun createConnectorItem(view:View, connector: ConnectorDetail, providerType: ProviderType, canCharge:Boolean):View{
    return view.findViewById<LinearLayout>(R.id.connectors_linear).inflate(R.layout.detail_connector_item).apply {
        // A type with no scheme image gets the placeholder drawable instead.
        connector.type.scheme?.let {
            findViewById<SimpleDraweeView>(R.id.scheme).load(it, 32, 32)
        } ?: findViewById<SimpleDraweeView>(R.id.scheme).loadResource(R.drawable.img_conector_placeholder)

        findViewById<CardView>(R.id.statusConnector).setCardBackgroundColor(this.connectorColor(connector.state))
        findViewById<TextView>(R.id.type).text = connector.type.name
        findViewById<TextView>(R.id.status).text = this.connectorLabel(connector.state)
        findViewById<TextView>(R.id.evse).text = connector.evseId.value
        // The toggle and divider only appear when the connector has at least one price entry, so a
        // connector with no pricing shows no expandable section.
        findViewById<LinearLayout>(R.id.connector_show_hide).visible(connector.pricing.isNotEmpty())
        findViewById<TextView>(R.id.connector_price_divider).visible(connector.pricing.isNotEmpty())
        // The price container is cleared before filling, so each price entry appears once even if
        // the row's views are reused.
        findViewById<LinearLayout>(R.id.connector_prices).removeAllViews()

        connector.pricing.forEach {
            findViewById<LinearLayout>(R.id.connector_prices).addView(
                View.inflate(context, R.layout.connector_price, null).apply {
                    findViewById<TextView>(R.id.connector_price_name).text = it.name
                    findViewById<TextView>(R.id.connector_price_value).text = it.value
                }
            )
        }
        // Each tap reads the price list's current visibility before fading it, and uses that to
        // flip the label and arrow. Visible means "show" and 0° because it is about to hide;
        // hidden means "hide" and -180°.
        findViewById<LinearLayout>(R.id.connector_show_hide).setOnClickListener{
            findViewById<TextView>(R.id.txt_show_price).text =if(findViewById<LinearLayout>(R.id.connector_prices).isVisible()) {
                getString(R.string.connector_show_price)
            } else getString(R.string.connector_hide_price)

            findViewById<ImageView>(R.id.connector_show_hide_arrow).animateRotation(if(findViewById<LinearLayout>(R.id.connector_prices).isVisible())
                0f else -180f
            )
            if(findViewById<LinearLayout>(R.id.connector_prices).isDisplayed())findViewById<LinearLayout>(R.id.connector_prices).fadeOut() else findViewById<LinearLayout>(R.id.connector_prices).fadeIn()
        }

        setOnClickListener{
            // Roaming connectors always show the roaming dialog, even when canCharge is false. Only
            // non-roaming ones check canCharge and then the session.
            if(providerType == ProviderType.ROAMING) showRoamingDialog() else if(!canCharge){
                showChargeableDialog()
            }else{
                // subscribeOnce reads the current session a single time, so the decision uses the
                // state at the moment of the tap.
                state.session.subscribeOnce{ session ->
                    if (session !is SessionState.Logged && session !is SessionState.NotLogged){
                        // Any session that is neither Logged nor NotLogged sends the user to
                        // login, and no connector logic runs.
                        context.openLogin()
                    }else when(connector.state){
                        ConnectorStatus.AVAILABLE -> {
                            (activity() as StationActivity).selectedConnector.onNext(EvseIdWithConnectorIdWrapper(connector.evseId, connector.id))
                            action(StationAction.ValidateStation(EvseConnectorId(
                                connector.evseId, connector.id)))
                        }
                        // Busy and disconnected connectors only show an alert. Other states not
                        // listed here do nothing.
                        ConnectorStatus.BUSY -> context.showAlert(
                            getString(R.string.station_connector_busy_message),
                            positiveText = getString(R.string.ok)
                        )
                        ConnectorStatus.DISCONNECTED -> context.showAlert(
                            getString(R.string.station_connector_disconnected_title),
                            getString(R.string.station_connector_disconnected_message),
                            positiveText = getString(R.string.ok)
                        )
                        // A parking-blocked connector can still be validated. The positive button
                        // runs the same selection and validation as AVAILABLE.
                        ConnectorStatus.PARKING -> context.showAlert(
                            getString(R.string.station_connector_blocked_title),
                            getString(R.string.station_connector_blocked_message),
                            positiveText = getString(R.string.charging_preview_title),
                            negativeText = getString(R.string.cancel),
                            onPositive = {
                                (activity() as StationActivity).selectedConnector.onNext(EvseIdWithConnectorIdWrapper(connector.evseId, connector.id))
                                action(StationAction.ValidateStation(EvseConnectorId(
                                    connector.evseId, connector.id)))
                            }
                        )
                        else -> {}
                    }
                }
            }
        }
    }
}
/**
 * Wires the whole station screen once the view is attached. It sets up closing, toolbar back
 * navigation, loading the detail, pull to refresh, and the connector validation flow.
 */
fun View.station(){
    whenAttached {
        bind(subject){
            this@station.closeScreen()
        }
        // Moves the refresh spinner 24 units down from its default position, converted through
        // sizeOf.
        findViewById<SwipeRefreshLayout>(R.id.station_swipe_to_refresh).setProgressViewOffset(false,0,sizeOf(24))
        val card_header = findViewById<Toolbar>(R.id.detail_toolbar)
        card_header.setNavigationOnClickListener {
            activity().finish()
        }
        // Any failure to read or parse the extra becomes null. The ?: closeScreen() at the end
        // then closes the screen instead of showing an empty page.
        val station = try { json().fromJson(intentExtra("station_id"),StationId::class.java)}catch (e:Throwable){null}

        station?.let { id->
            action(StationAction.GetStationDetail(id))
            // Pull to refresh sends the same GetStationDetail action as the first load.
            findViewById<SwipeRefreshLayout>(R.id.station_swipe_to_refresh).setOnRefreshListener{
                action(StationAction.GetStationDetail(id))
            }

            // Drives only the full-screen loader and top-level visibility. Pending shows the
            // animated overlay, while Success and Failure stop it, set alpha to 0 and hide it.
            // Content and title are shown only on Success.
            bind(state.stationDetail(id)){ stateDetail ->
                val loading = stateDetail is Result2.Pending
                when{
                    loading -> findViewById<FrameLayout>(R.id.station_big_progress).showAnimated()
                    stateDetail is Result2.Success -> {findViewById<FrameLayout>(R.id.station_big_progress).stopAnimations()
                        findViewById<FrameLayout>(R.id.station_big_progress).alpha = 0f
                        findViewById<FrameLayout>(R.id.station_big_progress).gone()
                    }
                    stateDetail is Result2.Failure -> {findViewById<FrameLayout>(R.id.station_big_progress).stopAnimations()
                        findViewById<FrameLayout>(R.id.station_big_progress).alpha = 0f
                        findViewById<FrameLayout>(R.id.station_big_progress).gone()}
                }
                findViewById<View>(R.id.station_big_progress_progress).visible(loading)
                findViewById<FrameLayout>(R.id.station_content).visible(stateDetail is Result2.Success)
                findViewById<FrameLayout>(R.id.title_layout).visible(stateDetail is Result2.Success)
            }

            // Redraws whenever either the detail or the distance for this id emits, with the
            // latest of both. Page content is rendered only when the detail is a Success.
            bind(combineLatestPair(state.stationDetail(id), state.distance(id))
            ){ (result,distance) ->
                val state = result
                when(state){
                    is Result2.Success -> {
                        // Waits for the first current location that is not null. It then sends
                        // GetDistance from that point to the station's location, using the geo key
                        // string.
                        this@station.state.currentLocation.filter { it.location != null }.subscribeOnce{location->
                            action(StationAction.GetDistance(state.value.data!!.id, location.location!!, state.value.data!!.location, getString(R.string.geo_web_key)))
                        }
                        // Both Success and Failure end any pull-to-refresh spinner.
                        findViewById<SwipeRefreshLayout>(R.id.station_swipe_to_refresh).isRefreshing = false
                        renderStation(this@station, state.value.data!!, distance)
                    }
                    is Result2.Failure ->{
                        findViewById<SwipeRefreshLayout>(R.id.station_swipe_to_refresh).isRefreshing = false
                        // The error view gets a title and message from the same error, logged each
                        // time. Its action button retries GetStationDetail for this id.
                        findViewById<View>(R.id.detail_error).findViewById<TextView>(R.id.titleError).text = state.error.logError().errorTitle(context)
                        findViewById<View>(R.id.detail_error).findViewById<TextView>(R.id.descriptionError).text = state.error.logError().errorMessage(context)
                        findViewById<View>(R.id.detail_error).findViewById<TextView>(R.id.empty_screen_action).text = getString(R.string.try_again)
                        findViewById<View>(R.id.detail_error).findViewById<TextView>(R.id.empty_screen_action).setOnClickListener{
                            action(StationAction.GetStationDetail(id))
                        }
                    }
                    else -> {}
                }
                // The distance icon spins while the distance is Pending and stops on Success or
                // Failure. Idle and other states leave it as it is.
                val distanceState = distance
                when(distanceState){
                    is Result2.Pending -> findViewById<ImageView>(R.id.distance_image).startSpinning()
                    is Result2.Success -> findViewById<ImageView>(R.id.distance_image).stopAnimations()
                    is Result2.Failure -> findViewById<ImageView>(R.id.distance_image).stopAnimations()
                    else -> {}
                }
                // Either the content or the error view is shown for Success and Failure. Both are
                // hidden while the detail is Pending or Idle.
                findViewById<SwipeRefreshLayout>(R.id.station_swipe_to_refresh).visible(state is Result2.Success)
                findViewById<View>(R.id.detail_error).visible(state is Result2.Failure)
            }

            // Each selection is validated, and the result is paired with the wrapper that caused
            // it. The handler below needs the connectorId to open the preview.
            // The answer stored from an earlier check is skipped until this check's Pending.
            val validateStation = (activity() as StationActivity).selectedConnector.switchMap{ evseConn ->
                evseConn.evseId?.let { evseId ->
                    state.validateConnector(EvseConnectorId(evseId, evseConn.connectorId)).skipWhile { it !is Result2.Pending }.map { it to evseConn }
                } ?: Observable.empty()
            }
            // A wrapper with a null evseId is never validated and stands for Result2.Idle. The
            // progress stream starts from the empty wrapper, so the indicator begins idle.
            val validateProgress = (activity() as StationActivity).selectedConnector.startWith(EvseIdWithConnectorIdWrapper(null,null)).switchMap{ evseConn ->
                evseConn.evseId?.let { evseId ->
                    state.validateConnector(EvseConnectorId(evseId, evseConn.connectorId))
                } ?: Observable.just(Result2.Idle)
            }
            // Handles each validation answer with the selection that caused it. Every Success or
            // Failure ends with an empty selection, which moves both switchMaps back to empty and
            // Idle.
            bind(validateStation){ (preStart, wrapper) ->
                when(preStart){
                    is Result2.Success -> {
                        // The preview opens only when both ids are present. It gets the
                        // connectorId and the validation payload.
                        if(wrapper.evseId != null && wrapper.connectorId != null) showChargePreview(wrapper.connectorId, preStart.value.data!!)
                        (activity() as StationActivity).selectedConnector.onNext(EvseIdWithConnectorIdWrapper(null,null))
                    }
                    is Result2.Failure ->{
                        when {
                            // A 404 means the connector was not found and a 409 means a charge is
                            // already running. Both refresh the station detail so the connector
                            // list is redrawn, then show their own snackbar.
                            preStart.error.hasHttpCode(404) ->{
                                action(StationAction.UpdateStationDetail(id))
                                findViewById<CoordinatorLayout>(R.id.station_coordinator).snack(getString(R.string.station_station_connector_not_found))
                            }
                            preStart.error.hasHttpCode(409) -> {
                                action( StationAction.UpdateStationDetail(id))
                                findViewById<CoordinatorLayout>(R.id.station_coordinator).snack(getString(R.string.station_already_charging))
                            }
                            else -> findViewById<CoordinatorLayout>(R.id.station_coordinator).snack(preStart.error.logError().errorMessage(context, getString(R.string.error_validate_station)))
                        }
                        (activity() as StationActivity).selectedConnector.onNext(EvseIdWithConnectorIdWrapper(null, null))
                    }
                    else -> {}
                }
            }
            // The station_progress indicator follows validateProgress, which starts at Idle
            // because of its empty starting wrapper.
            bindProgress(findViewById<View>(R.id.station_progress), listOf(validateProgress))
        }?:closeScreen()
    }
}

/**
 * Fills the page from one station detail and its distance result. It is called again on each
 * Success emission, so every step overwrites or clears what the last render set.
 */
private fun renderStation(view: View, detail: StationDetail, result: Result2<ApiError, DataState<Distance>>){
    view.initToolbar(detail.name, detail.id)
    // Without a successful distance, placeholder text is shown for both distance and duration.
    if (result is Result2.Success) {
        view.findViewById<TextView>(R.id.distance).text = result.value.data!!.distance
        view.findViewById<TextView>(R.id.duration).text = result.value.data!!.duration
    } else {
        view.findViewById<TextView>(R.id.distance).text = "?? km"
        view.findViewById<TextView>(R.id.duration).text = "?? min"
    }
    view.findViewById<FloatingActionButton>(R.id.navigate).setOnClickListener{view.context.openDirections(detail.location.latitude, detail.location.longitude)}
    view.findViewById<TextView>(R.id.openingHours).text = detail.openingHours ?: ""
    // A cover that is not blank is used as the header image. Otherwise a static map centred on the
    // station is loaded with the geo API key.
    view.findViewById<SimpleDraweeView>(R.id.station_map).loadUrl(if (!detail.cover.isNullOrBlank()) {
        detail.cover!!
    } else {
        staticMapUrl(detail.location.latitude, detail.location.longitude, view.getString(R.string.geo_api_key))
    })

    // The pin icon is shown only over the static map fallback, not over a cover photo.
    view.findViewById<ImageView>(R.id.station_pin).visible(detail.cover.isNullOrBlank())
    view.findViewById<ImageView>(R.id.station_pin).setImageResource(detail.markerIcon)
    view.findViewById<FrameLayout>(R.id.connectors_layout).visible(detail.connectors.isNotEmpty())
    view.findViewById<LinearLayout>(R.id.station_note_layout).visible(detail.note != null)
    view.findViewById<TextView>(R.id.txtNote).text = detail.note
    // Clearing the connector rows first keeps repeated renders from stacking duplicate rows.
    view.findViewById<LinearLayout>(R.id.connectors_linear).removeAllViews()
    detail.connectors.map {
        // Each row gets the station's contractor as its provider type and the station-level
        // canUserCharge flag.
        createConnectorItem(view,it, detail.contractor, detail.canUserCharge)
    }.forEach {
        view.findViewById<LinearLayout>(R.id.connectors_linear).addView(it)
    }
    view.findViewById<RatingBar>(R.id.rating_bar).rating = detail.rating.average.toFloat()
    // The rating count is shown in parentheses, so a count of 12 reads "(12)".
    view.findViewById<TextView>(R.id.rating_text).text = "(${detail.rating.count})"

    // Each nearby place becomes one list item. The section is hidden when there are none.
    view.findViewById<HorizontalListView>(R.id.trackedPreviousList).setItems(detail.places.map { place ->
        placeItem(detail, place)
    })
    view.findViewById<LinearLayout>(R.id.station_places).visible(detail.places.isNotEmpty())
}

/**
 * Sets up the toolbar menu, the title texts and the collapse animation for this station's name and
 * id.
 */
private fun View.initToolbar(name:String, stationId: StationId) {
    // The menu is cleared before inflating, so a render after refresh does not add a second report
    // item.
    findViewById<Toolbar>(R.id.detail_toolbar).menu.clear()
    findViewById<Toolbar>(R.id.detail_toolbar).inflateMenu(R.menu.report_menu)
    findViewById<Toolbar>(R.id.detail_toolbar).setOnMenuItemClickListener { item ->
        if (item.itemId == R.id.station_report) {
            openReportProblem(stationId)
        }
        // Returning true marks every menu click as handled, including items other than
        // station_report.
        true
    }
    findViewById<Toolbar>(R.id.detail_toolbar).navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_black_24dp)
    // Half of the screen width minus sizeOf(29). For example, a width of 1080 with sizeOf(29)
    // giving 87 yields a top padding of 496 for all four title texts.
    val padding = (screenWidth() - sizeOf(29))/2
    findViewById<TextView>(R.id.txtSmall2).setPadding(0,padding,0,0)
    findViewById<TextView>(R.id.detail_one_line_title).setPadding(0,padding,0,0)
    findViewById<TextView>(R.id.txtSmallCard).setPadding(0,padding,0,0)
    findViewById<TextView>(R.id.txtSmall2Card).setPadding(0,padding,0,0)
    // With the pivot at the top-left corner, the scaling below grows the titles right and down
    // from their anchor instead of around their centre.
    findViewById<TextView>(R.id.detail_one_line_title).pivotX = 0f
    findViewById<TextView>(R.id.txtSmall2).pivotX = 0f
    findViewById<TextView>(R.id.detail_one_line_title).pivotY = 0f
    findViewById<TextView>(R.id.txtSmall2).pivotY = 0f
    // Moves, fades and scales the titles while the app bar collapses
    findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, offset ->
        val percentage = abs(offset).toDouble() / layout.totalScrollRange

        val baseMinMarginLeft = screenWidth()
        findViewById<FrameLayout>(R.id.title_layout).x = (baseMinMarginLeft*percentage).toFloat()
        findViewById<FrameLayout>(R.id.title_layout).y = (sizeOf(39)*(1-percentage)).toFloat()

        // Only at exactly 1.0 does the full title appear with the toolbar shadow, replacing the
        // one-line title.
        findViewById<TextView>(R.id.detail_title).visible(percentage == 1.0)
        findViewById<TextView>(R.id.detail_one_line_title).visible(percentage != 1.0)
        findViewById<View>(R.id.station_toolbar_shadow).visible(percentage == 1.0)

        // The one-line title fades in as the bar collapses, while txtSmall2 fades out. Both shrink
        // from 1.22 times their size toward normal size.
        findViewById<TextView>(R.id.detail_one_line_title).alpha = percentage.toFloat()
        findViewById<TextView>(R.id.txtSmall2).alpha = (1-percentage).toFloat()
        findViewById<TextView>(R.id.detail_one_line_title).scaleX = 1f+(0.22*(1-percentage)).toFloat()
        findViewById<TextView>(R.id.detail_one_line_title).scaleY = 1f+(0.22*(1-percentage)).toFloat()
        findViewById<TextView>(R.id.txtSmall2).scaleX = 1f+(0.22*(1-percentage)).toFloat()
        findViewById<TextView>(R.id.txtSmall2).scaleY = 1f+(0.22*(1-percentage)).toFloat()
    })
    // The same name goes into all five title views. Which ones can be seen is set by the offset
    // listener above.
    findViewById<TextView>(R.id.detail_one_line_title).text = name
    findViewById<TextView>(R.id.txtSmall2).text = name
    findViewById<TextView>(R.id.txtSmallCard).text = name
    findViewById<TextView>(R.id.txtSmall2Card).text = name
    findViewById<TextView>(R.id.detail_title).text = name
}

/**
 * Builds a list item for a nearby place. Tapping it opens a map search for the place's coordinates
 * and id.
 */
private fun placeItem(detail: StationDetail, place: StationPlace): ListItem{
    return R.layout.places_item.showAs {
        findViewById<LinearLayout>(R.id.place_layout).setOnClickListener {
            context.openUrl("https://www.google.com/maps/search/?api=1&query=${place.latitude},${place.longitude}&query_place_id=${place.id}")
        }
        findViewById<TextView>(R.id.text_place).text = place.name
        // The distance shown is from the place to the station, not from the user.
        findViewById<TextView>(R.id.text_distance).text = formatDistance(GeoLocation(place.latitude, place.longitude).distanceTo(detail.location))
        // Only the first type is shown, with underscores turned into spaces, so "gas_station"
        // becomes "gas station". An empty type list shows an empty string.
        findViewById<TextView>(R.id.text_categories).text = place.types.map {
            it.replace("_", " ")
        }.firstOrNull() ?: ""

        (place.photo)?.let{ photo ->
            findViewById<SimpleDraweeView>(R.id.place_photo).load(photo, 100, 100)
        }
    }
}

/**
 * Starts the station screen with the id serialised as JSON under "station_id", the key that
 * station() parses.
 */
fun Activity.startStationActivity(station: StationId) {
    val intent = Intent(this, StationActivity::class.java)
    intent.putExtra("station_id", json().toJson(station))
    startActivity(intent)
}

/**
 * Builds the same intent as startStationActivity but returns it instead of starting it, so a
 * caller can launch it later or wrap it.
 */
fun Context.createStationIntent(station: StationId): Intent {
    val intent = Intent(this, StationActivity::class.java)
    intent.putExtra("station_id", json().toJson(station))
    return intent
}
