/*
 * Fixed set of four current types, declared from AC_RESIDENT to UFC.
 */
package app.charging

enum class CurrentType {
    AC_RESIDENT,
    AC,
    DC,
    UFC
}
