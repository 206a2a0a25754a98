/*
 * Builds the devices screen on an existing view: it wires the toolbar's back navigation, requests
 * the device list and then renders whatever the devices state holds. Each device row carries an
 * overflow menu whose delete item asks for confirmation before dispatching an unregister action.
 * The list state and the unregister state are observed separately but drive the same progress bar.
 * Failures surface as a snackbar for unregistering and as an error screen with retry for loading.
 */
@file:JvmName("DevicesView")

package app.devices

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.action.UserAction
import app.charging.Device
import app.data.prefs.EmptyScreens
import app.http.Result2
import app.http.describeParsingError
import app.http.hasHttpCode
import app.http.logError
import app.http.showAs
import app.http.whenAttached
import app.base.dispatch
import app.store.stateOf
import app.ui.DevicesActivity
import app.ui2.activityOf
import app.ui2.ViewUtils.setVisible
import app.ui2.showDialog
import app.ui2.ViewUtils.showSnackbar
import app.ui2.stringOf
import common.RecyclerListView
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R

/**
 * Rows map the platform string to an icon, and any value other than "ANDROID" or "IOS" falls back
 * to the generic devices icon.
 */
fun createDeviceItem(device: Device) = showAs(R.layout.device_item) {
    (findViewById(ViewIds.device_icon) as ImageView).setImageResource(
        when (device.platform) {
            "ANDROID" -> R.drawable.ic_device_android
            "IOS" -> R.drawable.ic_device_ios
            else -> R.drawable.ic_devices
        }
    )
    (findViewById(ViewIds.device_name) as TextView).text = device.name
    with(findViewById(ViewIds.device_more) as ImageView) {
        setOnClickListener {
            // Inside this scope `this` is the more icon, so the popup is anchored to the tapped
            // row's button.
            PopupMenu(context, this).apply {
                menuInflater.inflate(R.menu.device, menu)
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.device_delete -> {
                            // The unregister action is dispatched only from the dialog's confirm
                            // handler, so dismissing or cancelling leaves the device registered.
                            showDialog(
                                this@showAs.context,
                                stringOf(this@showAs, R.string.devices_delete_title),
                                stringOf(this@showAs, R.string.device_delete_text),
                                positiveButtonText = stringOf(
                                    this@showAs, R.string.login_too_many_devices_positive
                                ),
                                negativeButtonText = stringOf(this@showAs, R.string.cancel),
                                onClick = {
                                    this@showAs.dispatch(UserAction.UnregisterDevice(device.id))
                                }
                            )
                        }
                    }
                    // Returning true marks every menu click as handled, including items the when
                    // above does not match.
                    true
                }
                show()
            }
        }
    }
}

fun bindDevices(view: View) {
    view.whenAttached {
        (view.findViewById(ViewIds.devices_toolbar) as Toolbar).setNavigationOnClickListener {
            activityOf(view).finish()
        }
        // The fetch is dispatched once per attach, before the bindings, and again only from the
        // error screen's retry.
        view.dispatch(UserAction.GetDevices)
        bind(view.stateOf().unregisterDeviceState()) {
            // Only failures show a snackbar, and a null description becomes an empty message
            // through orEmpty.
            if (it is Result2.Failure)
                showSnackbar(
                    view.findViewById(ViewIds.devices_coordinator) as CoordinatorLayout,
                    logError(it.error).describeParsingError(view.context).orEmpty()
                )
            // Both bindings write this same progress bar, so its visibility follows whichever
            // state emitted last.
            setVisible(view.findViewById(ViewIds.devices_progress) as ProgressBar, it is Result2.Pending)
        }
        bind(view.stateOf().devicesState()) {
            when (it) {
                is Result2.Success -> fillDeviceList(view, it.value.data)
                is Result2.Failure -> {
                    // A 401 failure shows no error screen and leaves the list as it was.
                    if (!it.error.hasHttpCode(401))
                        EmptyScreens.showErrorState(
                            view.findViewById(ViewIds.devices_recycler) as RecyclerListView, it.error
                        ) {
                            view.dispatch(UserAction.GetDevices)
                        }
                }
                else -> {}
            }
            setVisible(view.findViewById(ViewIds.devices_progress) as ProgressBar, it is Result2.Pending)
        }
    }
}

private fun fillDeviceList(view: View, devices: List<Device>) {
    with(
        view.findViewById(ViewIds.devices_recycler) as RecyclerListView
    ) {
        // The info header is always first, so device i sits at list position i + 1, and an empty
        // device list shows only the header.
        setItems(listOf(
            // Info header with nothing to bind
            showAs(R.layout.devices_info) {}
        ) +
            devices.map { createDeviceItem(it) }
        )
    }
}

/**
 * Opens DevicesActivity using the view's own context.
 */
fun openDevicesScreen(view: View) = view.context.startActivity(
    Intent(view.context, DevicesActivity::class.java)
)
