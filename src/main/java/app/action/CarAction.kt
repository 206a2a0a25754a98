package app.action

import app.api.ApiError
import app.charging.Car
import app.charging.CarId
import app.charging.CustomCar
import app.charging.Manufacturer
import app.http.Result

/**
 * Each request action pairs with a Finished action carrying a Result whose failure side is
 * ApiError; argument-free steps are objects, so they compare by identity.
 */
sealed class CarAction : Action() {

    // region manufacturers selection
    object GetManufacturers : CarAction()
    data class GetManufacturersFinished(val result: Result<ApiError, List<Manufacturer>>) : CarAction()

    object RefreshManufacturers : CarAction()

    // Only a no-argument constructor exists, so result is never assigned and stays null.
    class RefreshManufacturersFinished protected constructor() : CarAction() {
        var result: Result<ApiError, List<Manufacturer>>? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RefreshManufacturersFinished) return false
            // Both results are always null, so any two instances compare equal.
            return result == other.result
        }

        override fun hashCode(): Int = result!!.hashCode()

        override fun toString(): String = "RefreshManufacturersFinished(result=$result)"
    }

    object CancelManufacturers : CarAction()

    data class SetManufacturer(val manufacturer: Manufacturer) : CarAction()
    // endregion

    // region cars selection
    data class GetCars(val manufacturer: Manufacturer) : CarAction()
    /**
     * The manufacturer travels with the result so the returned list stays tied to the manufacturer
     * it was requested for.
     */
    data class GetCarsFinished(val manufacturer: Manufacturer, val result: Result<ApiError, List<Car>>) : CarAction()

    // Only a no-argument constructor exists, so manufacturer is never assigned and stays null.
    class RefreshCars protected constructor() : CarAction() {
        var manufacturer: Manufacturer? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RefreshCars) return false
            // Both manufacturers are always null, so any two instances compare equal.
            return manufacturer == other.manufacturer
        }

        override fun hashCode(): Int = manufacturer!!.hashCode()

        override fun toString(): String = "RefreshCars(manufacturer=$manufacturer)"
    }

    data class RefreshCarsFinished(val manufacturer: Manufacturer, val result: Result<ApiError, List<Car>>) : CarAction()

    object CancelCars : CarAction()

    data class AddCar(val carId: CarId) : CarAction()
    data class AddCarFinished(val result: Result<ApiError, Unit>) : CarAction()
    // endregion

    // region add car manually
    data class AddCarManually(val car: CustomCar) : CarAction()
    data class AddCarManuallyFinished(val result: Result<ApiError, Unit>) : CarAction()
    // endregion

    // region remove car
    data class RemoveCar(val carId: CarId) : CarAction()
    /**
     * Unlike the add outcomes, this keeps the carId, so the outcome alone says which car it
     * concerns.
     */
    data class RemoveCarFinished(val carId: CarId, val result: Result<ApiError, Unit>) : CarAction()
    // endregion
}
