/*
 * A predicate on a device-list DataState that returns true for every input.
 */
package app.charging

import app.http.DataState

object AcceptAnyDevices : (DataState<List<Device>>) -> Boolean {
    override fun invoke(it: DataState<List<Device>>): Boolean = true
}
