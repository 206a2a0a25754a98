package app.charging

import android.content.Context

/** A program as the program screen hands it back (the SELECTED_PROGRAM extra). */
data class ProgramDto(val connectorKind: ProgramType)

fun ProgramDto.toProgramType(): ProgramType = connectorKind

fun programLabel(program: ProgramType, context: Context) = program.programLabel(context)
