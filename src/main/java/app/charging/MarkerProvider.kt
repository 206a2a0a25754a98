package app.charging

import app.action.UserAction

object MarkerProvider : kotlin.jvm.internal.Lambda<UserAction.GetCountries>(0), kotlin.jvm.functions.Function0<UserAction.GetCountries> {
    override fun invoke(): UserAction.GetCountries {
        // Returns the single GetCountries object, and every call gives the same instance.
        return UserAction.GetCountries
    }
}
