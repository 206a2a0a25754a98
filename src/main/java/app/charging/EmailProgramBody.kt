/*
 * Writes the email, and the code that programCode returns for the program type, under "email" and
 * "program".
 */
package app.charging

import app.http.JsonBuilder

class EmailProgramBody(private val email: String, private val programType: ProgramType) : (JsonBuilder) -> Unit {
    override fun invoke(jsonBody: JsonBuilder) {
        jsonBody.putJson("email", email)
        jsonBody.putJson("program", programCode(programType))
    }
}
