package premium

import app.charging.ProgramType
import app.charging.User
import app.serialization.SealedAdapter

/**
 * What the programs screen is opened for: the profile's request to change the program, or picking
 * a program for a form (Selected when one is already chosen, Unselected when none is).
 */
sealed class ScreenFactory {
    data class Requested(val request: ProgramRequest) : ScreenFactory()
    data class Selected(val program: ProgramType) : ScreenFactory()
    data class Unselected(val program: ProgramType) : ScreenFactory()

    companion object {
        /** The profile's program and the one waiting for approval, if any. */
        fun Premium(user: User): ScreenFactory = Requested(ProgramRequest(user.program, user.pendingProgram))

        /** UfcKind stands for "no program chosen yet". */
        fun ProgramSelection(program: ProgramType): ScreenFactory =
            if (program is ProgramType.UfcKind) Unselected(program) else Selected(program)
    }
}

data class ProgramRequest(val program: ProgramType, val pending: ProgramType?)

/** The JSON payload of the PREMIUM_PROGRAMS extra. */
data class RegistrationType(val screen: ScreenFactory)

val screenFactory = SealedAdapter(ScreenFactory::class.java)
