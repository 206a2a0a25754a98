/*
 * Kinds of charging program: five fixed objects, and OTHER carrying an optional name.
 */
package app.charging

sealed class ProgramType {
    object AcKind : ProgramType()
    object DcKind : ProgramType()
    object UfcKind : ProgramType()

    data class OTHER(
        val name: String? = null
    ) : ProgramType()

    object ParkingKind : ProgramType()
    object ReservationKind : ProgramType()
}
