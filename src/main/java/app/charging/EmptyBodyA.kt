package app.charging

import app.http.JsonBuilder

object EmptyBodyA : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<JsonBuilder, Unit> {
    /**
     * Adds no entries, so the builder is left exactly as received.
     */
    override fun invoke(jsonBody: JsonBuilder) {

    }
}
