/*
 * Binds the station filter screen to the shared temporary filter in state.tempFilter. Each row or
 * chip click reads the current temporary filter through subscribeOnce, builds a changed copy and
 * dispatches StationListAction.UpdateTempFilter. Separate bindings on state.tempFilter then set
 * checkboxes and rebuild connector chips from the new value. A session binding rebuilds the car
 * list and toolbar menu. openFilterActivity dispatches ResetFilter before starting FilterActivity,
 * and the filter button dispatches ApplyFilter before finishing the host activity.
 */
package app.connector.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.action.StationListAction
import app.http.subscribeOnce
import app.http.toggleInIterable
import app.http.toggleInList
import app.http.whenAttached
import app.charging.Car
import app.charging.ConnectorType
import app.charging.CurrentType
import app.charging.RoamingType
import app.charging.SessionState as Session
import app.store.dispatchActivityEvent
import app.base.dispatchEvent
import app.base.state
import app.ui2.children
import app.ui2.getHostActivity
import app.ui2.finishActivity
import app.ui2.inflate
import androidx.core.view.isVisible
import app.ui2.loadImage
import app.ui2.setResourceImage
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexboxLayout
import sk.zse.drive.R
import ui.filter.FilterActivity

private fun View.buildCarView(car: Car): View {
  return findViewById<LinearLayout>(R.id.cars_linear).inflate(R.layout.filter_car_item).apply {
    // The tag holds the car id; the tempFilter binding in bindFilterScreen matches it against the
    // selected cars' ids to check this row's checkbox.
    tag = car.id

    findViewById<TextView>(R.id.carName).text = car.displayName

    // A null manufacturer logo falls back to the empty-state drawable; otherwise the logo is
    // loaded at 36 by 36.
    val photoUrl = car.manufacturer.logo
    if (photoUrl != null) {
      findViewById<SimpleDraweeView>(R.id.profile_car_image).loadImage(photoUrl, 36, 36)
    } else {
      findViewById<SimpleDraweeView>(R.id.profile_car_image).setResourceImage(R.drawable.img_car_empty_state)
    }

    setOnClickListener {
      // The click changes only the stored filter, toggling this car in cars; the row's checkbox
      // follows when the tempFilter binding runs.
      state.tempFilter.subscribeOnce { filter ->
        dispatchEvent(StationListAction.UpdateTempFilter(filter.copy(cars = filter.cars.toggleInIterable(car))))
      }
    }
  }
}

private fun View.buildConnectorChip(connectorType: ConnectorType) = findViewById<FlexboxLayout>(R.id.connectors_flex).inflate(R.layout.connector_chip).apply {
  // The tag holds the connector type id, which the chip binding compares with the selected ids to
  // decide whether to rebuild.
  tag = connectorType.id
  findViewById<TextView>(R.id.ctypename).text = connectorType.name

  findViewById<FrameLayout>(R.id.delete).setOnClickListener {
    val root = parent as FlexboxLayout

    // Removing the chip before dispatching keeps the shown tags in step with the new filter. With
    // chips A, B and C, deleting B leaves shown [A, C] and selected [A, C], so the binding skips
    // the rebuild.
    root.removeView(this@apply)

    state.tempFilter.subscribeOnce { filter ->
      dispatchEvent(StationListAction.UpdateTempFilter(filter.copy(connectorTypes = filter.connectorTypes - connectorType)))
    }
  }
}

fun View.bindFilterScreen() {
  whenAttached {
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { getHostActivity().finish() }

    // EmptyState and NotLogged both yield no cars, which hides car_layout below.
    state.session.bind { session ->
      val cars: List<Car> = when (session) {
        is Session.EmptyState -> emptyList()
        is Session.NotLogged -> emptyList()
        is Session.Logged -> session.user.cars
      }

      val toolbar = findViewById<Toolbar>(R.id.toolbar)
      // Clearing first keeps repeated session emissions from stacking extra copies of the filter
      // menu.
      toolbar.menu.clear()
      toolbar.inflateMenu(R.menu.filter)
      toolbar.setOnMenuItemClickListener {
        when (it.itemId) {
          // Reset dispatches withCar() applied to the current temp filter. Any other item id does
          // nothing, yet true still reports the click as handled.
          R.id.reset -> state.tempFilter.subscribeOnce { filter ->
            dispatchEvent(StationListAction.UpdateTempFilter(filter.withCar()))
          }
        }
        true
      }

      findViewById<FrameLayout>(R.id.car_layout).isVisible = cars.isNotEmpty()

      // Old rows are dropped before the new ones are added, so each emission shows each car once.
      findViewById<LinearLayout>(R.id.cars_linear).removeAllViews()
      cars
        .map { buildCarView(it) }
        .forEach { findViewById<LinearLayout>(R.id.cars_linear).addView(it) }
    }

    // A row is checked when any selected car's id equals its tag.
    state.tempFilter.bind { filter ->
      findViewById<LinearLayout>(R.id.cars_linear).children.forEach { carView ->
        carView.findViewById<CheckBox>(R.id.checkbox).isChecked = filter.cars.any { selectedCar ->
          selectedCar.id == carView.tag
        }
      }
    }

    findViewById<LinearLayout>(R.id.ac).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(categories = it.categories.toggleInIterable(CurrentType.AC))))
      }
    }

    findViewById<LinearLayout>(R.id.ac_resident).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(categories = it.categories.toggleInIterable(CurrentType.AC_RESIDENT))))
      }
    }

    findViewById<LinearLayout>(R.id.dc).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(categories = it.categories.toggleInIterable(CurrentType.DC))))
      }
    }

    findViewById<LinearLayout>(R.id.ufc).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(categories = it.categories.toggleInIterable(CurrentType.UFC))))
      }
    }

    // distinctUntilChanged limits checkbox updates to emissions whose categories differ from the
    // last ones.
    state.tempFilter
      .map { it.categories }
      .distinctUntilChanged()
      .bind { categories ->
        findViewById<CheckBox>(R.id.accumulatorFilterCheckboxDcAc).isChecked = categories.contains(CurrentType.AC)
        findViewById<CheckBox>(R.id.accumulatorFilterCheckboxDcResidentAc).isChecked = categories.contains(CurrentType.AC_RESIDENT)
        findViewById<CheckBox>(R.id.accumulatorFilterCheckboxDcDc).isChecked = categories.contains(CurrentType.DC)
        findViewById<CheckBox>(R.id.accumulatorFilterCheckboxDcDcUhs).isChecked = categories.contains(CurrentType.UFC)
      }

    // This and filter_by_connector open the same connector screen.
    findViewById<FrameLayout>(R.id.edit_connectors).setOnClickListener {
      openConnectorScreen(getHostActivity())
    }

    findViewById<FrameLayout>(R.id.filter_by_connector).setOnClickListener {
      openConnectorScreen(getHostActivity())
    }

    state.tempFilter.bind { filter ->
      val connectorTypes = filter.connectorTypes
      // The empty-state row stays clickable only while no connector types are selected.
      findViewById<FrameLayout>(R.id.filter_by_connector).isClickable = connectorTypes.isEmpty()

      val selectedIds = connectorTypes.map { it.id }
      // The list comparison is order-sensitive: the same ids in a different order still trigger a
      // full rebuild.
      val shownIds = findViewById<FlexboxLayout>(R.id.connectors_flex).children.map { it.tag }

      // Rebuild the chips only when the selected connector types differ from the shown ones
      if (selectedIds != shownIds) {
        findViewById<FlexboxLayout>(R.id.connectors_flex).removeAllViews()
        connectorTypes
          .map { buildConnectorChip(it) }
          .forEach { findViewById<FlexboxLayout>(R.id.connectors_flex).addView(it) }
      }
    }

    // Provider rows toggle with toggleInList, while category rows use toggleInIterable.
    findViewById<LinearLayout>(R.id.eon).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(provider = it.provider.toggleInList(RoamingType.EON))))
      }
    }

    findViewById<LinearLayout>(R.id.partners_roaming).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(provider = it.provider.toggleInList(RoamingType.PARTNER_ROAMING))))
      }
    }

    findViewById<LinearLayout>(R.id.foreign_roaming).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(provider = it.provider.toggleInList(RoamingType.FOREIGN_ROAMING))))
      }
    }

    findViewById<LinearLayout>(R.id.domestic_roaming).setOnClickListener {
      state.tempFilter.subscribeOnce {
        dispatchEvent(StationListAction.UpdateTempFilter(it.copy(provider = it.provider.toggleInList(RoamingType.HOME_ROAMING))))
      }
    }

    state.tempFilter
      .map { it.provider }
      .distinctUntilChanged()
      .bind {
        findViewById<CheckBox>(R.id.filterRoamingEonChecked).isChecked = it.contains(RoamingType.EON)
        // HOME_ROAMING drives the Home checkbox, which the domestic_roaming row toggles.
        // PARTNER_ROAMING drives the Dealer checkbox, toggled by partners_roaming.
        findViewById<CheckBox>(R.id.filterRoamingHomeChecked).isChecked = it.contains(RoamingType.HOME_ROAMING)
        findViewById<CheckBox>(R.id.filterRoamingForeignChecked).isChecked = it.contains(RoamingType.FOREIGN_ROAMING)
        findViewById<CheckBox>(R.id.filterRoamingDealerChecked).isChecked = it.contains(RoamingType.PARTNER_ROAMING)
      }

    findViewById<CardView>(R.id.filter_btn).setOnClickListener {
      // ApplyFilter is dispatched before the screen finishes.
      dispatchEvent(StationListAction.ApplyFilter)

      finishActivity()
    }
  }
}

fun Activity.openFilterActivity() {
  // ResetFilter is dispatched before startActivity, ahead of the filter screen's bindings.
  dispatchActivityEvent(StationListAction.ResetFilter)
  startActivity(Intent(this, FilterActivity::class.java))
}

/** The filter screen's binder under the name FilterActivity passes. */
fun filter(view: View) = view.bindFilterScreen()
