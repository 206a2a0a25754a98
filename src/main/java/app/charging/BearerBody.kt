/*
 * Writes the token's current value into a JSON body under "bearer".
 */
package app.charging

import app.http.JsonBuilder

class BearerBody(private val token: FirebaseToken) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        // A null value adds no key at all.
        token.value?.also {
            jsonBody.putJson("bearer", it)
        }
    }
}
