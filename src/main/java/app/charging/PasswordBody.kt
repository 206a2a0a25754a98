/*
 * Writes the given password into a JSON body under the "password" key.
 */
package app.charging

import app.http.JsonBuilder

class PasswordBody(private val password: String) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("password", password)
    }
}
