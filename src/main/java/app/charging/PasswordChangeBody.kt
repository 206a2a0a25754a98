/*
 * Puts both the old and the new password in one JSON body, under "oldPassword" and "newPassword".
 */
package app.charging

import app.http.JsonBuilder

class PasswordChangeBody(private val oldPassword: String, private val newPassword: String) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("oldPassword", oldPassword)
        jsonBody.putJson("newPassword", newPassword)
    }
}
