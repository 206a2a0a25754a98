/*
 * Functions here bind the add-car screen to the app's state streams and build its list rows.
 * showAddCarScreen reads the launch extras, sets up the toolbar and skip button, and installs a
 * non-swipeable pager whose page follows addCarState. bindAddCarState and bindCarModels fill the
 * shared recycler with manufacturer or model rows from their Result2 streams. Each stream
 * dispatches its own fetch while Idle and offers a retry on Failure. Row clicks dispatch actions
 * or return a picked car. The start helpers set the intent extras that showAddCarScreen reads
 * back.
 */
package app.addcar

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.NoSwipePager
import app.action.CarAction
import app.base.appOf
import app.base.dispatchEvent
import app.base.gson
import app.charging.AddCarModelAction
import app.charging.Car
import app.charging.Manufacturer
import app.data.prefs.showErrorState
import app.http.Result2
import app.http.describeParsingError
import app.http.logError
import app.http.of
import app.http.setToolbar
import app.http.whenAttached
import app.ui2.activity
import app.ui2.booleanExtra
import app.ui2.clear
import app.ui2.finish
import app.ui2.hide
import app.ui2.invisible
import app.ui2.loadImage
import app.ui2.resultWith
import app.ui2.setResourceImage
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.showToast
import app.ui2.stringOf
import sk.zse.drive.R.id as ViewIds
import com.facebook.drawee.view.SimpleDraweeView
import common.RecyclerListView
import io.reactivex.Observable
import sk.zse.drive.R
import ui.car.AddCarActivity

/**
 * Three manufacturers give four rows in normal mode, because a manual-add row is appended, but
 * only three rows when the screen was opened to pick a car for a result.
 */
fun View.bindAddCarState(
  openForResult: Boolean,
  selectedCar: Car?
) {
  val view = this
  view.whenAttached {
    appOf(view).manufacturers()
        .observeWhileAttached { state ->
          when (state) {
            is Result2.Idle -> dispatchEvent(view, CarAction.GetManufacturers)
            is Result2.Success -> {
              val recycler = view.findViewById<RecyclerListView>(ViewIds.addCarRecycler)
              // The `!!` throws if a Success carries null data.
              recycler.setItems(state.value.data!!.map { showManufacturerItem(selectedCar, it) } + if (!openForResult) listOf(manualAddItem()) else listOf())
            }
            is Result2.Failure -> {
              val recycler =
                  view.findViewById<RecyclerListView>(ViewIds.addCarRecycler)
              recycler.showErrorState(state.error, actionOnClick = {
                dispatchEvent(view, CarAction.GetManufacturers)
              })
            }
            else -> Unit
          }
          // This runs after every state, so the spinner shows only while Pending and is hidden
          // again on Idle, Success or Failure.
          view.findViewById<View>(ViewIds.addCarProgress)
              .setVisible(state is Result2.Pending)
        }
  }
}

fun View.bindCarModels(
  openForResult: Boolean,
  selectedCar: Car?
) {
  val view = this
  view.whenAttached {
    // Models of the picked manufacturer paired with it; an empty stream while no manufacturer is picked
    val cars = appOf(view).addCarState()
        .switchMap { addState ->
          when (addState) {
            is AddCarModelAction.AddCarModel -> appOf(view).cars(addState.manufacturer.id)
                .map { result -> result to addState.manufacturer }
            is AddCarModelAction.Idle -> Observable.empty()
          }
        }

    cars
        .observeWhileAttached { (state, manufacturer: Manufacturer) ->
          when (state) {
            is Result2.Idle -> dispatchEvent(view, CarAction.GetCars(manufacturer))
            is Result2.Success -> {
              val recycler = view.findViewById<RecyclerListView>(ViewIds.addCarRecycler)
              recycler.setItems(
                  state.value.data!!.map { showModelItem(selectedCar, openForResult, it) } +
                      if (!openForResult) listOf(manualAddCheckedItem()) else emptyList()
              )
            }
            is Result2.Failure -> {
              val recycler =
                  view.findViewById<RecyclerListView>(ViewIds.addCarRecycler)
              recycler.showErrorState(state.error, actionOnClick = {
                dispatchEvent(view, CarAction.GetCars(manufacturer))
              })
            }
            else -> Unit
          }
          view.findViewById<View>(ViewIds.addCarProgress)
              .setVisible(state is Result2.Pending)
        }
  }
}

fun View.showAddCarScreen() {
  val view = this
  view.whenAttached {
    // SELECTED_VEHICLE holds a Car as JSON, written by startAddCarForResult; when the extra is
    // absent, selectedCar stays null.
    val selectedCar = view.activity.intent.getStringExtra("SELECTED_VEHICLE").let {
      if (it == null) return@let null
      gson.fromJson<Car>(it, Car::class.java)
    }
    val openForResult = view.activity.intent.getBooleanExtra("OPEN_FOR_RESULT", false)
    // The manufacturer list is refreshed each time the view attaches.
    dispatchEvent(view, CarAction.RefreshManufacturers)
    val toolbar = view.findViewById<Toolbar>(ViewIds.addCarToolbar)
    view.setToolbar(toolbar)

    val addCarSkip = view.findViewById<TextView>(ViewIds.addCarSkip)
    addCarSkip.setOnClickListener {
      view.activity.finish()
    }

    // The skip button is shown only when FIRST_LOGIN is set, as startAddCarFirstLogin does.
    addCarSkip.setVisible(view.booleanExtra("FIRST_LOGIN", false))


    view.findViewById<Toolbar>(ViewIds.addCarToolbar)
        .title = view.stringOf(R.string.add_car_title)

    // Page 0 is the manufacturer list and page 1 the model list; because the pager cannot be
    // swiped, only the addCarState mapping below changes the page.
    view.findViewById<NoSwipePager>(ViewIds.addCarPager).adapter =
        AddCarPagerAdapter(openForResult, selectedCar)

    appOf(view).addCarState()
        .observeWhileAttached {
          val pager = view.findViewById<NoSwipePager>(ViewIds.addCarPager)
          pager.currentItem = when (it) {
            is AddCarModelAction.Idle -> 0
            is AddCarModelAction.AddCarModel -> 1
          }
        }

    // This stream carries the outcome of the CarAction.AddCar that model rows dispatch. On success
    // it shows a toast and closes the screen. On failure it logs the error and shows a snackbar,
    // using R.string.error_add_car as the fallback message.
    appOf(view).addCarResult()
        .observeWhileAttached { state ->
          when (state) {
            is Result2.Success -> {
              view.context.showToast(view.stringOf(R.string.add_car_success))
              view.activity.finish()
            }
            is Result2.Failure -> {
              view.findViewById<CoordinatorLayout>(ViewIds.addCarCoordinator)
              .showSnackbar(state.error.logError().describeParsingError(view.context,
                  view.stringOf(R.string.error_add_car)))
            }
            else -> Unit
          }
          view.findViewById<View>(ViewIds.addCarMainProgress)
              .setVisible(state is Result2.Pending)
        }
  }
}

/**
 * This manual-entry row is used on the manufacturer page. Its logo is made invisible and its check
 * mark cleared, and a click opens manual entry.
 */
fun manualAddItem() = R.layout.add_car_item.of {
  val image =
      findViewById<SimpleDraweeView>(ViewIds.addCarManufacturerImage)
  image.invisible()

  findViewById<TextView>(ViewIds.addCarManufacturerName).text = stringOf(R.string.add_car_manually_action)

  val check =
      findViewById<ImageView>(ViewIds.addCarManufacturerCheck)
  check.clear()

  setOnClickListener {
    openAddCarManually()
  }
}

fun manualAddCheckedItem() = R.layout.add_car_item.of {
  val image =
      findViewById<SimpleDraweeView>(ViewIds.addCarManufacturerImage)
  image.clear()

  val check =
      findViewById<ImageView>(ViewIds.addCarManufacturerCheck)
  check.clear()

  findViewById<TextView>(ViewIds.addCarManufacturerName).text = stringOf(R.string.add_car_manually_action)

  setOnClickListener {
    openAddCarManually()
  }
}

/**
 * The check mark shows when this manufacturer's id equals the selected car's manufacturer id; with
 * no selected car, the right-hand side is null.
 */
fun showManufacturerItem(selectedCar: Car?, manufacturer: Manufacturer) =
    R.layout.add_car_item.of {
      val image =
          findViewById<SimpleDraweeView>(ViewIds.addCarManufacturerImage)
      image.hide()

      val logo = manufacturer.logo
      if (logo != null) {
        // Logos are loaded at 36 by 36; manufacturers without a logo get the empty-car drawable
        // instead.
        image.loadImage(logo, 36, 36)
      } else {
        image.setResourceImage(R.drawable.img_car_empty_state)
      }

      findViewById<TextView>(ViewIds.addCarManufacturerName).text = manufacturer.name

      val check =
          findViewById<ImageView>(ViewIds.addCarManufacturerCheck)
      check.setVisible(manufacturer.id == selectedCar?.manufacturer?.id)

      setOnClickListener {
        dispatchEvent(this, CarAction.SetManufacturer(manufacturer))
      }
    }

fun showModelItem(selectedCar: Car?, openForResult: Boolean, car: Car) =
    R.layout.add_car_item.of {
      val image =
          findViewById<SimpleDraweeView>(ViewIds.addCarManufacturerImage)
      image.clear()

      findViewById<TextView>(ViewIds.addCarManufacturerName).text = car.name

      val check =
          findViewById<ImageView>(ViewIds.addCarManufacturerCheck)
      check.setVisible(car.id == selectedCar?.id)

      // When the screen was opened for a result, the picked car goes back as JSON under
      // PICK_VEHICLE_KEY and the screen finishes. Otherwise the car's id is dispatched as AddCar,
      // and its outcome is handled by the addCarResult observer in showAddCarScreen.
      setOnClickListener {
        if (openForResult) {
          resultWith {
            putExtra("PICK_VEHICLE_KEY", gson.toJson(car))
          }
          finish()
        } else dispatchEvent(this, CarAction.AddCar(car.id))
      }
    }

fun View.startAddCar() {
  context.startActivity(Intent(context, AddCarActivity::class.java))
}

/**
 * This sets FIRST_LOGIN, which makes showAddCarScreen show the skip button.
 */
fun View.startAddCarFirstLogin() {
  context.startActivity(Intent(context, AddCarActivity::class.java).apply {
    putExtra("FIRST_LOGIN", true)
  })
}

/**
 * The selected car is serialized to JSON even when it is null. OPEN_FOR_RESULT makes model rows
 * return the picked car instead of adding it, and it drops the manual-add rows from both lists.
 */
fun View.startAddCarForResult(selectedCar: Car?) {
  activity.startActivityForResult(Intent(context, AddCarActivity::class.java).apply {
    putExtra("SELECTED_VEHICLE", gson.toJson(selectedCar))
    putExtra("OPEN_FOR_RESULT", true)
  }, 12360)
}
