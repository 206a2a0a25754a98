/*
 * Defines the closed set of car-related actions: choosing a manufacturer, choosing or manually
 * adding a car, and removing a car. Most requests have a matching Finished action that carries a
 * Result holding either an ApiError or the returned data.
 */
package app.action

import app.api.ApiError
import app.charging.Car
import app.charging.CarId
import app.charging.CustomCar
import app.charging.Manufacturer
import app.http.Result

sealed class CarAction : Action() {

    // region manufacturers selection
    object GetManufacturers : CarAction()
    /**
     * The result holds either an ApiError or the loaded manufacturer list.
     */
    data class GetManufacturersFinished(val result: Result<ApiError, List<Manufacturer>>) : CarAction()

    object RefreshManufacturers : CarAction()

    data class RefreshManufacturersFinished(val result: Result<ApiError, List<Manufacturer>>) : CarAction()

    object CancelManufacturers : CarAction()

    data class SetManufacturer(val manufacturer: Manufacturer) : CarAction()
    // endregion

    // region cars selection
    data class GetCars(val manufacturer: Manufacturer) : CarAction()
    /**
     * The manufacturer travels with the result, so the finished action is tied to the request it
     * answers.
     */
    data class GetCarsFinished(val manufacturer: Manufacturer, val result: Result<ApiError, List<Car>>) : CarAction()

    data class RefreshCars(val manufacturer: Manufacturer) : CarAction()

    data class RefreshCarsFinished(val manufacturer: Manufacturer, val result: Result<ApiError, List<Car>>) : CarAction()

    object CancelCars : CarAction()

    data class AddCar(val carId: CarId) : CarAction()
    /**
     * Success carries Unit, so only the outcome is reported, with no data.
     */
    data class AddCarFinished(val result: Result<ApiError, Unit>) : CarAction()
    // endregion

    // region add car manually
    data class AddCarManually(val car: CustomCar) : CarAction()
    data class AddCarManuallyFinished(val result: Result<ApiError, Unit>) : CarAction()
    // endregion

    // region remove car
    data class RemoveCar(val carId: CarId) : CarAction()
    /**
     * The carId is repeated next to the result, which identifies the removed car.
     */
    data class RemoveCarFinished(val carId: CarId, val result: Result<ApiError, Unit>) : CarAction()
    // endregion
}
