/*
 * Runs a location search screen: it reads a JSON location extra, wires the clear and up buttons,
 * and turns debounced text edits into charge-spot searches near that location. openSearch starts
 * the screen and stores the location under the "location" extra, which bindSearchView reads back
 * with gson. Each query yields a Result2 paired with its SpotsKey. Idle dispatches a search
 * action, Failure shows a retry error, Success lists places then stations or shows an empty state,
 * and Pending drives the spinner. Any emission on the shared searchSubject closes the screen while
 * it is attached.
 */
package app.data.prefs

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.action.StationListAction
import app.base.appDispatchEvent
import app.base.appOf
import app.appOf
import app.base.gson
import app.charging.GeoLocation
import app.charging.Place
import app.charging.SpotsKey
import app.charging.Station
import app.http.ListItem
import app.http.Result2
import app.http.of
import app.http.whenAttached
import app.http.observeWhileAttached
import app.ui2.getActivity
import app.ui2.getDrawable
import app.ui2.getStringRes
import app.ui2.getStringExtra
import app.ui2.finishActivity
import app.ui2.setTextValue
import app.ui2.setVisible
import app.ui2.textChanges
import sk.zse.drive.R.id as ViewIds

import common.RecyclerListView

import sk.zse.drive.R

import ui.SearchActivity
import ui.station.startStationActivity

import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

val searchSubject = PublishSubject.create<Unit>()

fun bindSearchView(itemView: View) {
    itemView.whenAttached {
        // Falls back to 0,0 when no usable location was passed in
        val location = try {
            // A missing extra gives Gson a null string, which it turns into null, and malformed
            // JSON throws and is caught, so both cases reach the fallback below.
            gson.fromJson(itemView.getStringExtra("location", null), GeoLocation::class.java)
        } catch (e: Throwable) {
            null
        } ?: run {
            // The activity is finished, but setup still runs to the end against the 0,0 location.
            itemView.finishActivity()
            GeoLocation(0.0, 0.0)
        }

        // The clear button shows only when the text has a non-whitespace character, so "  " keeps
        // it hidden.
        itemView.findViewById<EditText>(ViewIds.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                itemView.findViewById<FrameLayout>(ViewIds.clear).setVisible(!text.isBlank())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        itemView.findViewById<FrameLayout>(ViewIds.clear).setOnClickListener {
            itemView.findViewById<EditText>(ViewIds.search_text).setTextValue("")
        }

        itemView.findViewById<FrameLayout>(ViewIds.up).setOnClickListener {
            itemView.finishActivity()
        }

        // Closes this screen whenever anything publishes to searchSubject.
        observeWhileAttached(searchSubject) {

            itemView.finishActivity()
        }

        val editText = itemView.findViewById<EditText>(ViewIds.search_text)

        // The 200 ms debounce waits for a pause in typing. startWith("") sits after the debounce,
        // so an empty-query search runs at once. switchMap drops the previous search when a newer
        // query arrives, so stale results cannot replace newer ones.
        val result = editText
            .textChanges
            .debounce(200, TimeUnit.MILLISECONDS)
            .startWith("")
            .switchMap { query ->
                val key = SpotsKey(location, query.trim())
                // The query is trimmed, so " ab " and "ab" build the same SpotsKey. The key
                // travels with each result so the handler can re-dispatch for it.
                itemView.appOf().searchChargeSpots(key).map { it to key }
            }

        observeWhileAttached(result) { (r, key) ->
            if (r is Result2.Idle) {
                // An Idle result for this key dispatches SearchStations to request that search.
                itemView.appDispatchEvent(StationListAction.SearchStations(key))
            } else if (r is Result2.Failure) {
                itemView.findViewById<RecyclerListView>(ViewIds.search_results)
                    .showErrorState(r.error, true) {
                        itemView.appDispatchEvent(StationListAction.SearchStations(key))
                    }
            } else if (r is Result2.Success) {
                // The non-null assertion throws if a Success carries null data.
                val dataList = r.value.data!!

                // The two lists are joined only to test whether both are empty.
                if ((dataList.places + dataList.stations).isEmpty()) {
                    itemView.findViewById<RecyclerListView>(ViewIds.search_results).showEmptyState(
                        R.drawable.img_no_searches,
                        itemView.getStringRes(R.string.search_empty_title),
                        itemView.getStringRes(R.string.search_empty_message),
                        true
                    )
                } else {
                    itemView.findViewById<RecyclerListView>(ViewIds.search_results).setItems(
                        dataList.places
                            .map { placeItem(it) } +
                                dataList.stations.map { stationItem(it) }
                    )
                }
            }

            // This runs after every branch, so the spinner shows only while Pending and hides on
            // every other state.
            itemView.findViewById<ProgressBar>(ViewIds.progress).setVisible(r is Result2.Pending)
        }
    }
}

/**
 * Builds a search_item row showing the station's name, icon and address. Tapping it opens the
 * station screen by id.
 */
fun stationItem(station: Station): ListItem {
    return of(
        R.layout.search_item
    ) {
        findViewById<TextView>(ViewIds.station_name).text = station.name
        findViewById<ImageView>(ViewIds.station_icon).setImageDrawable(
            getDrawable(station.iconRes)
        )

        findViewById<TextView>(ViewIds.address).text = station.address.toString()

        setOnClickListener {
            getActivity().startStationActivity(station.id)
        }
    }
}

/**
 * Builds a row for a place. Tapping it publishes the place's viewPort to boundsSubject and then
 * closes the search screen.
 */
fun placeItem(place: Place): ListItem {
    return of(R.layout.search_location_item) {
        findViewById<TextView>(ViewIds.location_name).text = place.name

        setOnClickListener {
            boundsSubject.onNext(place.viewPort)

            finishActivity()
        }
    }
}

/**
 * Serializes the location to JSON under the same "location" key that bindSearchView parses.
 */
fun openSearch(
    context: Activity,
    location: GeoLocation
) {
    context.startActivity(
        Intent(context, SearchActivity::class.java).apply {
            putExtra("location", gson.toJson(location))
        }
    )
    // Passing 0 for both animations turns off the transition for this activity switch.
    context.overridePendingTransition(0, 0)
}
