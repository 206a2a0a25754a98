/*
 * Writes the given email into a JSON body under the "email" key.
 */
package app.charging

import app.http.JsonBuilder

class EmailBody(private val email: String) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("email", email)
    }
}
