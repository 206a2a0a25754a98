package app.charging

import app.http.JsonBuilder

object NoEntriesBody : (JsonBuilder) -> Unit {
    /**
     * Works like EmptyBody: the builder passes through with no entries.
     */
    override fun invoke(jsonBody: JsonBuilder) {

    }
}
