package app.charging

import app.action.UserAction

object ResetUnregisterDeviceAndGetDevicesActions : () -> List<UserAction> {
    override fun invoke(): List<UserAction> {
        // Builds a fresh list on every call, with ResetUnregisterDevice before GetDevices.
        return listOf(UserAction.ResetUnregisterDevice, UserAction.GetDevices)
    }
}
