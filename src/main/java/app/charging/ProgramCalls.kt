package app.charging

/** The program's code in the positional form the programs screen calls. */
fun programCode(program: ProgramType): String = program.programCode()
