package app.charging

import android.content.Context

/** A program as the program screen hands it back (the SELECTED_PROGRAM extra). */
data class ProgramDto(val connectorKind: ConnectorKind)

fun ProgramDto.toProgramType(): ConnectorKind = connectorKind

fun programLabel(program: ConnectorKind, context: Context) = program.programLabel(context)
