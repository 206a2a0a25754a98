/*
 * Turns the resource ids of StatusLabels.kt into strings, colours and drawables through the view's
 * helpers; each function is a single lookup.
 */
package app.charging

import android.graphics.drawable.Drawable
import android.view.View
import app.ui2.getColor
import app.ui2.getDrawable
import app.ui2.getStringRes
import sk.zse.drive.R

/*
 * The labels, colours and dots of StatusLabels.kt, resolved for a view.
 */

fun View.connectorLabel(state: ConnectorStatus): String = getStringRes(state.labelRes())
fun View.connectorColor(state: ConnectorStatus): Int = getColor(state.colorRes())
fun View.connectorLabelShort(state: ConnectorState): String = getStringRes(state.shortLabelRes())
/**
 * A wallbox state takes the colour of the ConnectorStatus it maps to; BUSY, for example, gets
 * connectorBusy.
 */
fun View.connectorColorBasic(state: ConnectorState): Int = getColor(state.status().colorRes())
/**
 * The state is not used: every state gets white text.
 */
fun View.connectorTextColor(state: ConnectorState): Int = getColor(R.color.white)
fun View.connectorDrawable(state: ConnectorState): Drawable = getDrawable(state.dotRes())

/**
 * tariffLabel, tariffLegend and legend all return the same legend string.
 */
fun View.tariffLabel(type: TariffType): String = getStringRes(type.legendRes())
fun View.tariffLegend(type: TariffType): String = getStringRes(type.legendRes())
fun View.legend(type: TariffType): String = getStringRes(type.legendRes())
fun View.tariffTopColor(type: TariffType): Int = getColor(type.topColorRes())
fun View.tariffBottomColor(type: TariffType): Int = getColor(type.bottomColorRes())
