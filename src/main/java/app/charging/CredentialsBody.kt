/*
 * Writes login credentials into a JSON body, picking the fields by LoginType variant.
 */
package app.charging

import app.http.JsonBuilder

class CredentialsBody(private val loginType: LoginType) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        // Custom sign-in sends email and password, while Facebook and Google sign-in both send
        // only a token under the same key.
        when (loginType) {
            is LoginType.CustomSignIn -> {
                jsonBody.putJson("email", loginType.email)
                jsonBody.putJson("password", loginType.password)
            }
            is LoginType.FacebookSignIn -> {
                jsonBody.putJson("token", loginType.token)
            }
            is LoginType.GoogleSignIn -> {
                jsonBody.putJson("token", loginType.token)
            }
        }
    }
}
