/*
 * Writes only the programCode result for the program type under "program".
 */
package app.charging

import app.http.JsonBuilder

class ProgramBody(private val programType: ProgramType) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("program", programCode(programType))
    }
}
