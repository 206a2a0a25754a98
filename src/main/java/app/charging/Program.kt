/*
 * Names a program and ties it to its pricing.
 */
package app.charging

data class Program(
    val name: String,
    val pricing: ProgramPricing
)
