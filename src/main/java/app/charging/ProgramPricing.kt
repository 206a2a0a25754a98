/*
 * Gathers a program's rates and fees as strings, one per charging speed plus parking and
 * reservation.
 */
package app.charging

data class ProgramPricing(
    val acCharging: String,
    val dcCharging: String,
    val ufcCharging: String,
    val parking: String,
    val reservation: String,
    val monthFee: String,
    val rfidFee: String
)
