package app.charging

import app.action.Action
import app.action.Action2
import app.action.AppState
import app.action.CarAction
import app.http.Result2
import backend.json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.BackendRule
import testing.runNow

@RunWith(RobolectricTestRunner::class)
class CarRepositoryTest {
    @get:Rule val rule = BackendRule()

    private fun step(state: AppState, action: CarAction): Pair<AppState, List<Action>> =
        reduceState(rule.http, state, action).let { (next, io) -> next to io.runNow() }

    // Reduces the action and the finish its work gives back.
    private fun request(state: AppState, action: CarAction): Pair<AppState, List<Action>> =
        step(state, action).let { (next, finished) -> step(next, finished.single() as CarAction) }

    @Test
    fun aCarOfTheCatalogueIsAddedToTheUserAndRemoved() {
        rule.backend.table("sessions")["tok"] = json("email" to "driver@example.com")
        val user = json("email" to "driver@example.com")
        rule.backend.table("users")["driver@example.com"] = user
        var state = AppState("device", SessionState.NotLogged(BearerToken("tok"), emptyList()), firebaseToken = FirebaseToken(null, false))

        state = request(state, CarAction.GetManufacturers).first
        val maker = (state.manufacturers as Result2.Success).value.data!!.first { it.id == "m1" }
        state = step(state, CarAction.SetManufacturer(maker)).first
        state = request(state, CarAction.GetCars(maker)).first
        val car = (state.cars["m1"] as Result2.Success).value.data!!.first()
        assertEquals(maker, car.manufacturer)

        val (added, next) = request(state, CarAction.AddCar(car.id))
        assertEquals(Result2.Success::class, added.addCar::class)
        assertEquals(listOf(Action2.UpdateProfile, CarAction.CancelCars), next)
        assertEquals(car.id.id, user.getAsJsonArray("cars").single().asJsonObject["id"].asString)
        assertEquals(AddCarModelAction.Idle, step(added, CarAction.CancelCars).first.addCarState)

        val (removed, _) = request(added, CarAction.RemoveCar(car.id))
        assertEquals(Result2.Success::class, removed.removeCar::class)
        assertEquals(0, user.getAsJsonArray("cars").size())
    }
}
