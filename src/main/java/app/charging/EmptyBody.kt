/*
 * A body writer that leaves the JSON builder untouched and adds no fields.
 */
package app.charging

import app.http.JsonBuilder

object EmptyBody : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {

    }
}
