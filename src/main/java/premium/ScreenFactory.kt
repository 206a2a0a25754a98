package premium

import app.charging.ConnectorKind
import app.charging.User

/**
 * What the program screen is opened for: a user's program change request (with the program asked
 * for, if any), or picking a program for a registration, with one already chosen or none.
 */
sealed class ScreenFactory {
    data class Requested(val request: ProgramRequest) : ScreenFactory()
    data class Selected(val program: ConnectorKind) : ScreenFactory()
    data class Unselected(val program: ConnectorKind) : ScreenFactory()

    data class ProgramRequest(val program: ConnectorKind, val pending: ConnectorKind?)

    companion object {
        fun Premium(user: User): ScreenFactory = Requested(ProgramRequest(user.program, user.pendingProgram))

        fun ProgramSelection(program: ConnectorKind): ScreenFactory =
            if (program is ConnectorKind.UfcKind) Unselected(program) else Selected(program)
    }
}
