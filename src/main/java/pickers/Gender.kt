/*
 * Closed set of genders; each constant's name is passed as an Intent extra.
 */
package pickers

enum class Gender {
    MALE, FEMALE
}
