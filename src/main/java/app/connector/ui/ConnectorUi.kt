/*
 * Builds the connector-type filter screen. Each connector type becomes a checkbox row whose click
 * adds it to or removes it from the temporary filter through dispatched actions. The screen binder
 * wires the toolbar reset, requests connector types, and re-renders the list, progress bar,
 * refresh indicator and errors whenever the connector load state or the temporary filter changes.
 * Saving applies the temporary filter and closes the screen, and opening the screen resets that
 * filter first.
 */
package app.connector.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action.StationListAction
import app.charging.ConnectorType
import app.charging.Filter
import app.data.prefs.showErrorState
import app.http.Async
import app.http.ListItem
import app.http.Result2
import app.http.combineLatestPair
import app.http.describeParsingError
import app.http.logError
import app.http.showAs
import app.http.subscribeOnce
import app.http.whenAttached
import app.appOf
import app.store.dispatchActivityEvent
import app.base.dispatchEvent
import app.ui2.activityOf
import app.ui2.closeScreen
import app.ui2.loadImage
import app.ui2.setResourceImage
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.stringOf
import sk.zse.drive.R.id as ViewIds
import com.facebook.drawee.view.SimpleDraweeView
import common.RecyclerListView
import sk.zse.drive.R
import ui.filter.ConnectorActivity

/**
 * The row model passed to showAs is the pair of type and its current selection; the block fills
 * the inflated R.layout.connector_item view.
 */
fun createConnectorItem(connectorType: ConnectorType, filter: Filter): ListItem {
    return showAs(R.layout.connector_item, connectorType to filter.connectorTypes.contains(connectorType)) {
        findViewById<TextView>(ViewIds.connector_name).text = connectorType.name
        // A null scheme shows the bundled placeholder; otherwise the scheme image loads at 30 by
        // 30.
        connectorType.scheme?.let {
            findViewById<SimpleDraweeView>(ViewIds.scheme).loadImage(it, 30, 30)
        } ?: findViewById<SimpleDraweeView>(ViewIds.scheme).setResourceImage(R.drawable.img_conector_placeholder)

        findViewById<CheckBox>(ViewIds.connector_checkbox).isChecked = filter.connectorTypes.contains(connectorType)
        // The filter is the one captured when the row was built, so a selected type dispatches
        // RemoveConnectorFromFilter and an unselected one AddConnectorToFilter; rows are rebuilt
        // at each filter emission, so the next click sees the new state.
        setOnClickListener {
            dispatchEvent(
                if (filter.connectorTypes.contains(connectorType)) StationListAction.RemoveConnectorFromFilter(connectorType)
                else StationListAction.AddConnectorToFilter(connectorType)
            )
        }
    }
}


fun View.bindConnectorScreen() {
    val v = this
    v.whenAttached {
        v.findViewById<Toolbar>(ViewIds.connectors_toolbar).setNavigationOnClickListener {
            v.activityOf().finish()
        }
        val toolbar = v.findViewById<Toolbar>(ViewIds.connectors_toolbar)
        // Clearing before inflating keeps the menu from gaining duplicate items if this runs
        // again.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.filter)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.reset -> {
                    // Reads the current temporary filter once and dispatches a copy with no
                    // connector types, keeping its other fields.
                    v.appOf().tempFilterConnectors.subscribeOnce {
                        v.dispatchEvent(
                            StationListAction.UpdateConnectorTempFilter(
                                it.copy(
                                    connectorTypes = setOf()
                                )
                            )
                        )
                    }
                }
            }
            // Every menu item click is reported as handled.
            true
        }

        v.dispatchEvent(StationListAction.GetConnectorTypes)
        // Runs again on each emission of either source; lce is the connector load state, filter
        // the temporary filter.
        bind(combineLatestPair(v.appOf().connectorsState, v.appOf().tempFilterConnectors)) { (lce, filter) ->
            if (lce is Result2.Success) {
                // Every row is rebuilt against the latest filter; missing data gives an empty
                // list.
                v.findViewById<RecyclerListView>(ViewIds.connectors_recycler).replaceItems(
                    lce.value.data.orEmpty().map {
                        createConnectorItem(it, filter)
                    }
                )
                // A failed refresh keeps the shown rows and only adds a snackbar, with the
                // connectors error string as fallback message.
                if(lce.value.refresh is Async.Fail) {
                    v.findViewById<CoordinatorLayout>(ViewIds.filter_connectors_coordinator).showSnackbar(lce.value.refresh.error.logError().describeParsingError(v.context, v.stringOf(R.string.error_connectors)).orEmpty())
                }
            }

            if (lce is Result2.Failure){
                // The retry in the error state repeats the full load.
                v.findViewById<RecyclerListView>(ViewIds.connectors_recycler).showErrorState(lce.error) {
                    v.dispatchEvent(StationListAction.GetConnectorTypes)
                }
            }

            // The progress bar shows only during the first load, the swipe indicator only while
            // already-loaded data refreshes.
            v.findViewById<ProgressBar>(ViewIds.progress).setVisible(lce is Result2.Pending)
            v.findViewById<SwipeRefreshLayout>(ViewIds.connectors_swipe_refresh).isRefreshing =
                lce is Result2.Success && lce.value.refresh == Async.Loading
            // Reassigned on each emission so it sees the latest state: loaded data gets a refresh,
            // anything else a full load.
            v.findViewById<SwipeRefreshLayout>(ViewIds.connectors_swipe_refresh).setOnRefreshListener {
                if (lce is Result2.Success) {
                    v.dispatchEvent(StationListAction.RefreshConnectorTypes)
                } else {
                    v.dispatchEvent(StationListAction.GetConnectorTypes)
                }
            }
        }

        v.findViewById<CardView>(ViewIds.save).setOnClickListener {
            v.dispatchEvent(StationListAction.ApplyConnectorFilter)
            v.closeScreen()
        }

    }
}

fun Activity.openConnectorScreen() {
    // Dispatched before the activity starts, so the new screen binds to a freshly reset temporary
    // filter.
    dispatchActivityEvent(StationListAction.ResetConnectorFilter)
    startActivity(Intent(this, ConnectorActivity::class.java))
}

/** The connector screen's binder under the name ConnectorActivity passes. */
fun connector(view: View) = view.bindConnectorScreen()

/** Opens the connector types screen, the activity given first (the filter screen's form). */
@JvmName("openConnectorScreenOf")
fun openConnectorScreen(activity: Activity) = activity.openConnectorScreen()
