/*
 * Vehicle ownership categories, passed between screens by constant name.
 */
package pickers

enum class VehicleType {
    BEV, PHEV, CONSIDER_BUYING, NONE
}
