/*
 * Writes the given action string into a JSON body under the "action" key.
 */
package app.charging

import app.http.JsonBuilder

class ActionBody(private val action: String) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("action", action)
    }
}
