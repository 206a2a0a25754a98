package app.charging

import app.http.JsonBuilder

class BearerBody(private val token: FirebaseToken) : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<JsonBuilder, Unit> {
    override fun invoke(jsonBody: JsonBuilder) {
        // A null token value leaves the body without any "bearer" key.
        token.value?.also {
            jsonBody.putJson("bearer", it)
        }
    }
}
