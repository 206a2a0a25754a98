/*
 * Runs a country picker screen: on attach it requests the countries and shows the bound result as
 * a list, an empty state, or an error state with a retry, with a progress view shown while the
 * result is pending. Tapping a row returns the whole country as JSON under PICK_COUNTRY_KEY with
 * an OK result and finishes the activity. Both launchers open the picker for a result and pass the
 * current name under SELECTED_COUNTRY; the caller tells them apart by request code.
 */
package app.registration

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.action.UserAction
import app.appOf
import app.base.dispatchEvent
import app.base.gson
import app.charging.Country
import app.data.prefs.showEmptyState
import app.data.prefs.showErrorState
import app.http.Result2
import app.http.setToolbar
import app.http.showAs
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.ui2.activityOf
import app.ui2.finishActivity
import app.ui2.getStringExtra
import app.ui2.setVisibleIf
import app.ui2.resultOK
import app.ui2.stringOf
import common.RecyclerListView
import sk.zse.drive.R
import ui.registration.CountryPickerActivity

/**
 * Builds one row, with the check mark shown only when selected. A click serializes this Country
 * with gson, not just its name, and ends the picker.
 */
private fun Country.createCountryItem(selected: Boolean) = R.layout.country_item.showAs {
    findViewById<TextView>(ViewIds.countryName).text = name

    findViewById<ImageView>(ViewIds.countryCheck).setVisibleIf(selected)

    setOnClickListener {
        resultOK { putExtra("PICK_COUNTRY_KEY", gson.toJson(this@createCountryItem)) }
        finishActivity()
    }
}


fun View.bindCountryPicker() {

    whenAttached {

        // GetCountries is sent on every attach, and the error state's retry sends it again.
        dispatchEvent(UserAction.GetCountries)

        setToolbar(findViewById<Toolbar>(ViewIds.countryToolbar))

        // Null when the launcher had no selection to pass.
        val selectedCountry = getStringExtra("SELECTED_COUNTRY")

        bind(appOf().countries) { result ->
            if (result is Result2.Success) {
                // Null data is treated as an empty list, so it also leads to the empty state.
                val sourceList = result.value.data.orEmpty()
                if (sourceList.isEmpty()) {
                    val blankRecyclerMessage = stringOf(R.string.country_empty)
                    val blankIcon = R.drawable.img_no_searches
                    findViewById<RecyclerListView>(ViewIds.countryRecycler).showEmptyState(
                        blankIcon,
                        blankRecyclerMessage
                    )
                } else {
                    // A row is marked by exact name equality with the passed selection, so a
                    // difference in case or spelling marks no row.
                    findViewById<RecyclerListView>(ViewIds.countryRecycler).setItems(sourceList.map {
                        it.createCountryItem(
                            it.name == selectedCountry
                        )
                    }
                    )
                }
            } else if (result is Result2.Failure) {
                findViewById<RecyclerListView>(ViewIds.countryRecycler).showErrorState(result.error) {
                    dispatchEvent(UserAction.GetCountries)
                }
            }
            // Runs for every result, so the progress view is visible only while the result is
            // Pending.
            findViewById<View>(ViewIds.countryProgress).setVisibleIf(result is Result2.Pending)

        }

        findViewById<Toolbar>(ViewIds.countryToolbar).title = stringOf(R.string.country_title)
    }


}

fun View.startCountryPickerWithResult(selectedCountry: String?) {
    val activity = activityOf()
    val intent = Intent(
        context, CountryPickerActivity::class.java
    )
    // A null selection is not added to the intent, so the picker reads a null extra.
    if (selectedCountry != null) {
        intent.putExtra("SELECTED_COUNTRY", selectedCountry)
    }
    activity.startActivityForResult(
        intent, 12346
    )
}

// Same picker, reported back under a separate request code
fun View.startDeliveryCountryPickerWithResult(selectedCountry: String?) {
    val activity = activityOf()
    val intent = Intent(
        context, CountryPickerActivity::class.java
    )

    if (selectedCountry != null) {
        intent.putExtra("SELECTED_COUNTRY", selectedCountry)
    }
    activity.startActivityForResult(
        intent, 12347
    )
}
