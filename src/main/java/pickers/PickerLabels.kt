/*
 * Top-level forwarders to the label functions of VehicleType and Gender.
 */
package pickers

import android.content.Context

fun getVehicleTypeLabel(type: VehicleType, context: Context) = type.getVehicleTypeLabel(context)

fun getGenderLabel(gender: Gender, context: Context) = gender.getGenderLabel(context)
