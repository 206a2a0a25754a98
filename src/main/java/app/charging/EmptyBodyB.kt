package app.charging

import app.http.JsonBuilder

object EmptyBodyB : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<JsonBuilder, Unit> {
    /**
     * Works like EmptyBodyA: the builder passes through with no entries.
     */
    override fun invoke(jsonBody: JsonBuilder) {

    }
}
