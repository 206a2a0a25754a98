/*
 * Builds the car detail screen from a Car passed as a JSON intent extra and handles deleting that
 * car. openCarDetail writes the car into the "CAR_DETAIL" extra and starts CarDetailActivity,
 * while setupCarDetail has CarDetailSetup run once the view is attached; it reads the extra back,
 * fills the views and wires up the toolbar menu. Choosing delete asks for confirmation and then
 * dispatches CarAction.RemoveCar. CarStateBinder watches carDetailState and either closes the
 * screen or shows a snackbar. A scroll listener recolours the toolbar as the app bar collapses.
 */
package app.addcar

import android.content.DialogInterface
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import app.action.CarAction
import app.base.AppHelpers
import app.charging.Car
import app.api.ApiError
import app.http.AttachedViewObserver
import app.http.DataState
import app.http.Empty
import app.http.Result2
import app.http.describeParsingError
import app.http.logError
import app.http.setToolbar
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.ui2.createAlertDialog
import app.ui2.getStringExtra
import app.ui2.getString
import app.ui2.finishActivity
import app.ui2.loadImage
import app.ui2.setResourceImage
import app.ui2.setVisible
import app.ui2.showSnackbar
import app.ui2.tintIcon
import sk.zse.drive.R
import ui.car.CarDetailActivity

/**
 * Runs once the view is attached, because it needs the AttachedViewObserver to tie the state
 * subscription to the view's lifetime.
 */
class CarDetailSetup(private val view : View) : (AttachedViewObserver) -> Unit {
    override fun invoke(observer: AttachedViewObserver) {
        // A missing or unparsable "CAR_DETAIL" extra gives null, and the screen is then closed
        // rather than the error being raised.
        val car: Car? = try {
            AppHelpers.gson.fromJson(view.getStringExtra("CAR_DETAIL"), Car::class.java)
        } catch (e : Throwable){
            null
        }

        val carDetailToolbar : Toolbar = view.findViewById(ViewIds.carDetailToolbar)
        view.setToolbar(carDetailToolbar)

        // This listener is registered before the null check, so it exists even when the car is
        // missing; in that case the title falls back to car_detail_empty_title.
        view.findViewById<AppBarLayout>(ViewIds.appBar).addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            updateToolbarForScroll(view, car, appBarLayout, verticalOffset)
        }

        if(car != null){
            // A successful removal reported through this state closes the screen.
            observer.observeWhileAttached(AppHelpers.appOf(view).carDetailState, CarStateBinder(view))

            // The menu is cleared before inflating so that a second run of this setup does not add
            // the car_menu items twice.
            carDetailToolbar.menu.clear()
            carDetailToolbar.inflateMenu(R.menu.car_menu)
            carDetailToolbar.setOnMenuItemClickListener(CarMenuClickListener(view, car))

            if(car.photo != null){
                view.findViewById<SimpleDraweeView>(ViewIds.carDetailImage).loadImage(car.photo, null, 260)
            } else {
                view.findViewById<SimpleDraweeView>(ViewIds.carDetailImage).setResourceImage(R.drawable.img_gallery_placeholder)
            }

            view.findViewById<TextView>(ViewIds.manufacturerName).text = car.manufacturer.name
            view.findViewById<TextView>(ViewIds.carName).text = car.name

            view.findViewById<TextView>(ViewIds.capacityText).text = "${car.capacity} ${view.getString(R.string.kWh)}"
            // A null value shows " -" before the unit instead of a number, so a car with no
            // consumption still gets a label, while 15.5 shows as "15.5" followed by the unit.
            view.findViewById<TextView>(ViewIds.consumptionText).text = (car.consumption?.toString() ?: " -") + " ${view.getString(R.string.kW_100_km)}"
            view.findViewById<TextView>(ViewIds.rangeText).text = (car.range?.toString() ?: " -") + " ${view.getString(R.string.km)}"

            view.findViewById<TextView>(ViewIds.chargeSpeedAcText).text = (car.chargeSpeedAC?.toString() ?: " -") + " ${view.getString(R.string.kWh)}"
            view.findViewById<TextView>(ViewIds.chargeSpeedDcText).text = (car.chargeSpeedDC?.toString() ?: " -") + " ${view.getString(R.string.kWh)}"

            // The whole connectors section is hidden when the list is empty, but the container
            // below is still cleared.
            view.findViewById<LinearLayout>(ViewIds.connectorsLayout).setVisible(car.connectorTypes.isNotEmpty())

            // Clearing first stops rows from an earlier run from staying next to the new ones.
            view.findViewById<LinearLayout>(ViewIds.connectorsContainer).removeAllViews()
            car.connectorTypes.forEach { connector ->
                view.findViewById<LinearLayout>(ViewIds.connectorsContainer).addView(View.inflate(view.context, R.layout.car_detail_connector, null).apply {

                    if(connector.scheme != null){
                        findViewById<SimpleDraweeView>(ViewIds.connectorImage).loadImage(connector.scheme, 30, 30)
                    } else {
                        findViewById<SimpleDraweeView>(ViewIds.connectorImage).setResourceImage(R.drawable.img_conector_placeholder)
                    }

                    findViewById<TextView>(ViewIds.connectorName).text = connector.name
                })
            }

        } else {
            view.finishActivity()
        }
    }
}

class CarMenuClickListener(private val view : View, private val car : Car) : Toolbar.OnMenuItemClickListener {

    /**
     * Every item id returns true, so the click counts as handled even for ids other than
     * car_delete.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.car_delete -> {
                view.context.createAlertDialog(
                        title = view.getString(R.string.profile_remove_title),
                        message = view.resources.getString(R.string.profile_remove_message, car.displayName),
                        positiveButton = view.getString(R.string.delete),
                        negativeButton = view.getString(R.string.cancel),
                        onPositive = DeleteCarAction(view, car))
            }
        }
        return true
    }
}

/**
 * Only dispatches the removal by car id; this class leaves the dialog and the screen as they are,
 * and closing comes from CarStateBinder.
 */
class DeleteCarAction(private val view : View, private val car: Car) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        AppHelpers.dispatchEvent(view, CarAction.RemoveCar(car.id))
    }
}

fun View.setupCarDetail(){
    whenAttached(CarDetailSetup(this))
}

/**
 * Uses the same "CAR_DETAIL" key and Gson instance that CarDetailSetup reads from, so the two must
 * stay in step.
 */
fun View.openCarDetail(car : Car){
    val intent = Intent(context, CarDetailActivity::class.java)
    intent.putExtra("CAR_DETAIL", AppHelpers.gson.toJson(car))
    context.startActivity(intent)
}

class CarStateBinder(private val view : View) : (Empty, Result2<ApiError, DataState<Unit>>) -> Unit {

    /**
     * The Empty argument is ignored; any Success closes the screen whatever its DataState holds,
     * and states other than Success and Failure change nothing.
     */
    override fun invoke(empty: Empty, renderState: Result2<ApiError, DataState<Unit>>) {
        when(renderState){
            is Result2.Success -> view.finishActivity()

            is Result2.Failure -> {
                // The error is logged first and then turned into the snackbar text, with
                // error_remove_car passed along as well.
                view.findViewById<CoordinatorLayout>(ViewIds.coordinator).showSnackbar(
                        describeParsingError(renderState.error.logError(),
                                view.context, view.getString(R.string.error_remove_car)))
            }
            else -> Unit
        }
    }

}

// Once the app bar is mostly collapsed, the toolbar shows the car name with dark icons
private fun updateToolbarForScroll(view : View, car: Car?, appBarLayout: AppBarLayout?, verticalOffset: Int){
    // The listener hands over a nullable layout, and it is taken as non-null here.
    @Suppress("NAME_SHADOWING") val appBarLayout = appBarLayout!!
    // The switch happens at 70% of the scroll range; with a range of 400, an offset of -250 (below
    // 280) keeps white icons and no title, while -300 shows the name with black icons.
    if(Math.abs(verticalOffset) < appBarLayout.totalScrollRange * 0.7){
        view.findViewById<Toolbar>(ViewIds.carDetailToolbar).title = ""
        view.findViewById<Toolbar>(ViewIds.carDetailToolbar).navigationIcon?.tintIcon(R.color.white, view.context)
        view.findViewById<Toolbar>(ViewIds.carDetailToolbar).overflowIcon?.tintIcon(R.color.white, view.context)
    } else {
        view.findViewById<Toolbar>(ViewIds.carDetailToolbar).title = car?.displayName ?: view.getString(R.string.car_detail_empty_title)
        view.findViewById<Toolbar>(ViewIds.carDetailToolbar).navigationIcon?.tintIcon(R.color.black, view.context)
        view.findViewById<Toolbar>(ViewIds.carDetailToolbar).overflowIcon?.tintIcon(R.color.black, view.context)
    }
    // The shadow shows only when the bar is fully collapsed, for example an offset of -400 with a
    // range of 400.
    view.findViewById<View>(ViewIds.carDetailShadow).setVisible(appBarLayout.totalScrollRange == Math.abs(verticalOffset))
}
