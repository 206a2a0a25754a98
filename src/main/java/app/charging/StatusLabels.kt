/*
 * Maps connector states and tariff types to string, colour and drawable resource ids, which
 * StatusViews.kt resolves for a view. ConnectorStatus has five values, and ConnectorState has
 * three. status() maps each ConnectorState onto a ConnectorStatus, so both share the same colours.
 * Every when lists each value with no else, so a new enum value will not compile until every
 * mapping gets a branch.
 */
package app.charging

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import sk.zse.drive.R

/*
 * Labels and colours of connector states and tariffs, as the station, charging and history
 * screens show them.
 */

@StringRes
fun ConnectorStatus.labelRes(): Int = when (this) {
    // Each branch returns a resource id, not text; View.connectorLabel turns it into the string.
    ConnectorStatus.AVAILABLE -> R.string.connector_status_available
    ConnectorStatus.BUSY -> R.string.connector_status_busy
    ConnectorStatus.DISCONNECTED -> R.string.connector_status_disconnected
    ConnectorStatus.PARKING -> R.string.connector_status_parking
    ConnectorStatus.UNKNOWN -> R.string.connector_status_unknown
}

@ColorRes
fun ConnectorStatus.colorRes(): Int = when (this) {
    ConnectorStatus.AVAILABLE -> R.color.connectorAvailable
    ConnectorStatus.BUSY -> R.color.connectorBusy
    ConnectorStatus.DISCONNECTED -> R.color.connectorDisconnected
    ConnectorStatus.PARKING -> R.color.connectorParking
    ConnectorStatus.UNKNOWN -> R.color.connectorUnknown
}

/** The status a wallbox's connector state is shown as. */
fun ConnectorState.status(): ConnectorStatus = when (this) {
    // A wallbox connector is never shown as PARKING or UNKNOWN.
    ConnectorState.AVAILABLE -> ConnectorStatus.AVAILABLE
    ConnectorState.BUSY -> ConnectorStatus.BUSY
    ConnectorState.DISCONNECTED -> ConnectorStatus.DISCONNECTED
}

@StringRes
fun ConnectorState.shortLabelRes(): Int = when (this) {
    ConnectorState.AVAILABLE -> R.string.connector_state_short_available
    ConnectorState.BUSY -> R.string.connector_state_short_busy
    ConnectorState.DISCONNECTED -> R.string.connector_state_short_disconnected
}

@DrawableRes
fun ConnectorState.dotRes(): Int = when (this) {
    ConnectorState.AVAILABLE -> R.drawable.circle_green
    ConnectorState.BUSY -> R.drawable.circle_red
    ConnectorState.DISCONNECTED -> R.drawable.circle_grey
}

@StringRes
fun TariffType.legendRes(): Int = when (this) {
    TariffType.LOW_TARIFF -> R.string.history_low_tariff_legend
    TariffType.HIGH_TARIFF -> R.string.history_high_tariff_legend
    TariffType.PUBLIC -> R.string.history_public_tariff_legend
}

/** The strong colour of a tariff: its text and chart colour. */
@ColorRes
fun TariffType.topColorRes(): Int = when (this) {
    // The low tariff's strong colour is the chart's line colour, while the high and public tariffs
    // use their top colours.
    TariffType.LOW_TARIFF -> R.color.chartLowLineColor
    TariffType.HIGH_TARIFF -> R.color.chartHighTopColor
    TariffType.PUBLIC -> R.color.chartPublicTopColor
}

/** The pale colour of a tariff: the background under its label. */
@ColorRes
fun TariffType.bottomColorRes(): Int = when (this) {
    TariffType.LOW_TARIFF -> R.color.tariffLowBottomColor
    TariffType.HIGH_TARIFF -> R.color.tariffHighBottomColor
    TariffType.PUBLIC -> R.color.tariffPublicBottomColor
}
