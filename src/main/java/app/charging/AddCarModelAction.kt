/*
 * Either idle, or adding a car model for one chosen manufacturer.
 */
package app.charging

sealed class AddCarModelAction {
    object Idle : AddCarModelAction()
    data class AddCarModel(val manufacturer: Manufacturer) : AddCarModelAction()
}
