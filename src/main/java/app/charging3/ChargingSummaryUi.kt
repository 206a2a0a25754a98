/*
 * Shows a finished charging session on the summary screen and lets the driver rate the station.
 * startChargingSummary writes a HistoryItem as JSON into the launching intent, and bindSummary
 * reads it back, fills each section of the layout and wires the map, receipt and rating controls.
 * One AlertDialog is created per bind and shared by two parts: showRatingDialog fills it with the
 * rating form, and SummaryStateBinder dismisses it once the rating is accepted.
 */
package app.charging3

import app.action.StationAction
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.charging.ProgramType
import app.charging.HistoryCar
import app.charging.HistoryItem
import app.charging.HistoryStation
import app.charging.programLabel
import com.facebook.drawee.view.SimpleDraweeView
import app.dates.format
import app.history.decimalFormat
import app.http.setToolbar
import app.http.whenAttached
import sk.zse.drive.R
import app.appOf
import app.base.dispatch
import app.base.gson
import ui.charging.ChargingSummaryActivity
import app.ui2.dpToPx
import app.ui2.getBooleanExtra
import app.ui2.getColor
import app.ui2.getFormattedString
import app.ui2.getString
import app.ui2.getStringExtra
import app.ui2.loadImage
import ui2.mapImageUrl
import ui2.pxToDp
import app.ui2.screenWidth
import app.ui2.setGone
import app.ui2.setResourceImage
import app.ui2.setVisible
import ui2.sizeInPx

/**
 * The item travels as a JSON string under "CHARGING_SUMMARY", so bindSummary must decode it with
 * the same gson instance and key; afterCharging decides there whether the rating dialog opens.
 */
fun View.startChargingSummary(
    summary: HistoryItem,
    afterCharging: Boolean = false
) {
    context.startActivity(
        Intent(context, ChargingSummaryActivity::class.java).apply {
            putExtra("CHARGING_SUMMARY", gson.toJson(summary))
            putExtra("CHARGING_AFTER_CHARGING", afterCharging)
        }
    )
}

fun View.bindSummary() {
    whenAttached {
        // Any decoding failure, including a missing extra, yields null; then only the toolbar is
        // set and every section keeps its layout defaults.
        val charging = try {
            gson.fromJson(
                getStringExtra("CHARGING_SUMMARY"),
                HistoryItem::class.java
            )
        } catch (e: Throwable) {
            null
        }

        // Created before binding so the same instance is both filled by showRatingDialog and
        // dismissed by SummaryStateBinder after a successful rating.
        val ratingDialog = AlertDialog.Builder(context).create()
        setToolbar(findViewById<Toolbar>(R.id.charge_summary_title))

        if (charging != null) {
            // Subscribes to the station rating state before the dialog may open, so the progress
            // view, snackbar and dismissal react to a rating sent from it.
            bind(
                appOf().rateStationState,
                SummaryStateBinder(ratingDialog, this@bindSummary)
            )

            // Reserves 80dp under the content only when link is non-null, which is also the only
            // case in which the receipt card is shown.
            findViewById<ScrollView>(R.id.charge_summary_scroll).setPadding(
                0,
                0,
                0,
                if (charging.link != null) {
                    dpToPx(80)
                } else {
                    0
                }
            )

            findViewById<View>(R.id.summary_date_time).run {
                findViewById<TextView>(R.id.summary_item_title).text = getString(R.string.charge_summary_date_time)
                findViewById<TextView>(R.id.summary_item_value).text = charging.startTime.format()
            }

            findViewById<View>(R.id.summary_charging_time).run {
                findViewById<TextView>(R.id.summary_item_title).text = getString(R.string.charge_summary_charging_time)
                // Leading zero units are dropped but inner ones are kept: with days 0, hours 2,
                // minutes 0 and seconds 9 the hour branch shows 2 hours, 0 minutes and 9 seconds;
                // a zero duration shows only seconds.
                findViewById<TextView>(R.id.summary_item_value).text = charging.endTime.formatDurationFromPrevious(charging.startTime).run {
                    when {
                        first != 0 -> "$first${getString(R.string.day_abbr)} $second${getString(R.string.hour_abbr)} $third${getString(R.string.minute_abbr)} $fourth${getString(R.string.second_abbr)}"
                        second != 0 -> "$second${getString(R.string.hour_abbr)} $third${getString(R.string.minute_abbr)} $fourth${getString(R.string.second_abbr)}"
                        third != 0 -> "$third${getString(R.string.minute_abbr)} $fourth${getString(R.string.second_abbr)}"
                        else -> "$fourth${getString(R.string.second_abbr)}"
                    }
                }
            }

            findViewById<View>(R.id.summary_consumption).run {
                findViewById<TextView>(R.id.summary_item_title).text = getString(R.string.charge_summary_consumption)
                // wattHours is scaled to kilowatt-hours, so 7500 becomes 7.5 before decimalFormat
                // renders it.
                findViewById<TextView>(R.id.summary_item_value).text =
                    "${decimalFormat.format(charging.wattHours / 1000.0)} ${getString(R.string.kWh)}"
            }

            findViewById<View>(R.id.summary_charging_price).run {
                // The row is hidden when this part of the price is exactly zero; otherwise the
                // amount is divided by 100, so 1250.0 is shown as 12.5 formatted, followed by the
                // euro sign. The parking row follows the same rule, and the total is always shown.
                setVisible(charging.chargingPrice != 0.0)
                findViewById<TextView>(R.id.summary_item_title).text = getString(R.string.charge_summary_charging_price)
                findViewById<TextView>(R.id.summary_item_value).text =
                    "${decimalFormat.format(charging.chargingPrice / 100.0)} \u20ac"
            }

            findViewById<View>(R.id.summary_parking_price).run {
                setVisible(charging.parkingPrice != 0.0)
                findViewById<TextView>(R.id.summary_item_title).text = getString(R.string.charge_summary_parking_price)
                findViewById<TextView>(R.id.summary_item_value).text =
                    "${decimalFormat.format(charging.parkingPrice / 100.0)} \u20ac"
            }

            findViewById<View>(R.id.summary_price).run {
                findViewById<TextView>(R.id.summary_item_title).text = getString(R.string.charge_summary_price)
                findViewById<TextView>(R.id.summary_item_value).text =
                    "${decimalFormat.format(charging.price / 100.0)} \u20ac"
            }

            findViewById<LinearLayout>(R.id.charge_summary_connector).apply {
                // Only the first connector of the station is displayed; with an empty list the
                // whole connector block is hidden.
                setVisible(charging.station.connectors.firstOrNull() != null)
            }

            // The connector type's scheme is loaded as a 30x30 image; with no connector, type or
            // scheme the placeholder drawable is set instead.
            charging.station.connectors.firstOrNull()?.connectorType?.scheme?.let { url ->
                findViewById<SimpleDraweeView>(R.id.charge_summary_connector_image).run {
                    loadImage(url, 30, 30)
                }
            } ?: findViewById<SimpleDraweeView>(R.id.charge_summary_connector_image).run {
                setResourceImage(R.drawable.img_conector_placeholder)
            }

            findViewById<TextView>(R.id.charge_summary_connector_name).text = charging.station.connectors.firstOrNull()?.connectorType?.name ?: ""
            // The hash sign is always prepended, so a missing id shows as a bare "#"; the EVSE id
            // below works the same way.
            findViewById<TextView>(R.id.charge_summary_connector_id).text = "#${charging.station.connectors.firstOrNull()?.connectorType?.id?.id ?: ""}"
            findViewById<TextView>(R.id.charge_summary_station_name).text = charging.station.name
            findViewById<TextView>(R.id.charge_summary_evse_id).text = "#${charging.station.evseID?.value ?: ""}"

            findViewById<LinearLayout>(R.id.charge_summary_cars_layout).apply {
                setVisible(charging.car != null)
            }

            // Cleared first so a repeated bind does not stack car rows; at most one car view is
            // added.
            findViewById<LinearLayout>(R.id.charge_summary_cars).run {
                removeAllViews()
                charging.car?.let {
                    addView(this@bindSummary.createCarView(it))
                }
            }

            // The rating dialog opens only right after a session, as flagged by
            // startChargingSummary, and never for private sessions.
            if (getBooleanExtra("CHARGING_AFTER_CHARGING", false) && !charging.isPrivate) {
                showRatingDialog(ratingDialog, charging.station)
            }

            // One contractor value is shown under a different display name and also selects a
            // different pin drawable below; other contractor strings are shown unchanged.
            findViewById<TextView>(R.id.charge_summary_operator).text =
                charging.station.contractor.let {
                    when (it) {
                        "EON" -> "Voltra"
                        else -> it
                    }
                }

            findViewById<LinearLayout>(R.id.charge_summary_payment).run {
                setVisible(charging.card != null)
            }

            findViewById<TextView>(R.id.charge_summary_payment_title).text = getString(R.string.summary_card_online)
            findViewById<TextView>(R.id.charge_summary_payment_card).text = charging.card?.number ?: ""
            findViewById<LinearLayout>(R.id.charge_summary_program).run {
                // The program block is hidden only for UfcKind; OTHER stays visible with a label
                // but an empty description.
                setVisible(charging.program != ProgramType.UfcKind)
            }
            findViewById<TextView>(R.id.charge_summary_program_name).text = charging.program.programLabel(context)
            findViewById<TextView>(R.id.charge_summary_program_description).text = when (charging.program) {
                is ProgramType.UfcKind, is ProgramType.OTHER -> ""
                is ProgramType.AcKind -> getString(R.string.became_premium_program_eco_desc)
                is ProgramType.ParkingKind -> getString(R.string.became_premium_program_partner_desc)
                is ProgramType.DcKind -> getString(R.string.became_premium_program_flat_desc)
                is ProgramType.ReservationKind -> getString(R.string.became_premium_program_partner_plus_desc)
            }

            findViewById<ImageView>(R.id.charge_summary_pin).run {
                setBackgroundResource(if (charging.station.contractor == "EON") R.drawable.ic_pin_zse_red else R.drawable.ic_pin_red)
            }

            // The map image size depends on the measured view, so wait for the first draw if needed
            if (width != 0 && height != 0) {
                // The size is two thirds of the screen width in dp, converted back to pixels, so a
                // 360dp wide screen gives 240dp.
                findViewById<SimpleDraweeView>(R.id.charge_summary_map_image).loadImage(
                    mapImageUrl(
                        charging.station.location.latitude,
                        charging.station.location.longitude,
                        getString(R.string.geo_api_key)
                    ), null,
                    sizeInPx((screenWidth().pxToDp() * 0.6666666666666666).toInt())
                )
            } else {
                // With no size yet, the listener loads the same image on the next pre-draw and
                // then removes itself.
                viewTreeObserver.addOnPreDrawListener(
                    MapImagePreDrawListener(
                        this@bindSummary,
                        charging
                    )
                )
            }

            findViewById<FrameLayout>(R.id.charge_summary_map).setOnClickListener(StationMapClickListener(this@bindSummary, charging))
            findViewById<CardView>(R.id.charge_summary_full_version).apply {
                setVisible(charging.link != null)
                // The listener is attached even while the card is hidden, and it reads the link
                // only when tapped.
                setOnClickListener(ReceiptOpenListener(charging, this@bindSummary))
            }
        }
    }
}

/**
 * Reuses the profile car row as a read-only entry that shows the logo or an empty-state image,
 * with the radio button, divider and row background removed; it is inflated without a parent so
 * the caller adds it.
 */
private fun View.createCarView(car: HistoryCar): View =
    View.inflate(context, R.layout.profile_car, null).apply {
        findViewById<TextView>(R.id.profile_car_manufacturer).text = car.manufacturer.name
        findViewById<TextView>(R.id.profile_car_model).text = car.name

        car.manufacturer.logo?.let {
            findViewById<SimpleDraweeView>(R.id.profile_car_image).run {
                loadImage(it, 36, 36)
            }
        } ?: findViewById<SimpleDraweeView>(R.id.profile_car_image).run {
            setResourceImage(R.drawable.img_car_empty_state)
        }

        findViewById<LinearLayout>(R.id.profile_car_layout).apply {
            background = null
        }

        findViewById<RadioButton>(R.id.profile_radioButton).apply {
            setGone()
        }

        findViewById<View>(R.id.profile_car_divider).apply {
            setGone()
        }
    }

/**
 * A rating counts as set only when its integer part is nonzero, so a half star (0.5) still counts
 * as unset; all three bars must pass.
 */
private fun View.areAllRatingsSet(): Boolean =
    findViewById<RatingBar>(R.id.station_rating_first).rating.toInt() != 0 &&
        findViewById<RatingBar>(R.id.station_rating_second).rating.toInt() != 0 &&
        findViewById<RatingBar>(R.id.station_rating_third).rating.toInt() != 0

private fun View.updateRatingCardColor() {
    // Runs once at inflation and again on each bar change, so the send card stays grey until every
    // bar is set.
    findViewById<CardView>(R.id.station_rating_sent).setCardBackgroundColor(getColor(if (areAllRatingsSet()) R.color.colorPrimary else R.color.textGrey))
}

/**
 * Replaces the dialog's content with a newly inflated form on each call; the outcome of sending is
 * handled by SummaryStateBinder through the observed rating state.
 */
fun View.showRatingDialog(dialog: AlertDialog, station: HistoryStation) {
    val content = View.inflate(context, R.layout.station_rating_dialog, null).apply {
        findViewById<TextView>(R.id.station_rating_title).text =
            getFormattedString(R.string.station_rating_title, station.name)

        findViewById<RatingBar>(R.id.station_rating_first).setOnRatingBarChangeListener { _, _, _ -> updateRatingCardColor() }
        findViewById<RatingBar>(R.id.station_rating_second).setOnRatingBarChangeListener { _, _, _ -> updateRatingCardColor() }
        findViewById<RatingBar>(R.id.station_rating_third).setOnRatingBarChangeListener { _, _, _ -> updateRatingCardColor() }

        updateRatingCardColor()

        findViewById<CardView>(R.id.station_rating_sent).setOnClickListener {
            // Taps while any bar is unset do nothing; otherwise the three integer ratings are
            // dispatched for this station, and the dialog stays open until the success state
            // dismisses it.
            if (areAllRatingsSet()) {
                dispatch(
                    StationAction.Rate(
                        station.id,
                        findViewById<RatingBar>(R.id.station_rating_first).rating.toInt(),
                        findViewById<RatingBar>(R.id.station_rating_second).rating.toInt(),
                        findViewById<RatingBar>(R.id.station_rating_third).rating.toInt()
                    )
                )
            }
        }

        findViewById<CardView>(R.id.station_rating_cancel).setOnClickListener {
            dialog.hide()
        }
    }

    dialog.setView(content)
    dialog.show()
}
