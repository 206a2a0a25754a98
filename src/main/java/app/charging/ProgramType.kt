package app.charging

/** The program kind under the name the program bodies use. */
typealias ProgramType = ConnectorKind
