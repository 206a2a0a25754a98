package app.charging

import app.http.JsonBuilder

/**
 * Writes the code for the given program type under the "program" key.
 */
class ProgramBody(private val programType: ProgramType) : kotlin.jvm.internal.Lambda<Unit>(1), kotlin.jvm.functions.Function1<JsonBuilder, Unit> {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("program", programCode(programType))
    }
}
