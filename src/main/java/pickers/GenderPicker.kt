/*
 * Wires up the gender picker screen. openGenderPicker starts the picker activity and passes the
 * current choice as a "SELECTED_GENDER" name extra. setupGenderPicker reads that extra back and
 * fills the list with one row per Gender, checking the row that matches. Tapping a row sets an OK
 * result carrying the chosen name under "GENDER_TYPE_KEY" and finishes the activity. Both keys
 * carry Gender.name, so the receiver converts the value with Gender.valueOf.
 */
package pickers

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import common.RecyclerListView
import app.ui2.finishActivity
import app.ui2.getStringResource
import extensions.requireActivity
import app.ui2.resultOK
import app.ui2.setVisible
import app.ui2.stringExtra
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import app.http.ListItem
import app.http.setToolbar
import app.http.showAs
import app.http.whenAttached

fun View.setupGenderPicker() {
    whenAttached {
        setToolbar(findViewById<Toolbar>(ViewIds.gender_toolbar)).let {
            findViewById<Toolbar>(ViewIds.gender_toolbar).title =
                context.getStringResource(R.string.register_gender)
        }

        // A missing extra gives null, so no row is checked; a string that is not an exact constant
        // name makes valueOf throw IllegalArgumentException.
        val selectedGender: Gender? =
            this@setupGenderPicker.stringExtra("SELECTED_GENDER")
                ?.let { Gender.valueOf(it) }

        // Rows follow declaration order, MALE then FEMALE.
        findViewById<RecyclerListView>(ViewIds.gender_list)
            .setItems(Gender.values().map { gender ->
                buildGenderItem(gender, gender == selectedGender)
            })
    }
}

private fun buildGenderItem(gender: Gender, selected: Boolean): ListItem =
    R.layout.gener_item.showAs {

        findViewById<TextView>(ViewIds.gender_title).text = gender.getGenderLabel(context)
        findViewById<ImageView>(ViewIds.gender_check).setVisible(selected)

        // The result key differs from the launch key, so the caller must read "GENDER_TYPE_KEY".
        setOnClickListener {
            resultOK {
                this.putExtra("GENDER_TYPE_KEY", gender.name)
            }
            finishActivity()
        }
    }

fun Gender.getGenderLabel(context: Context): String {
    return context.getStringResource(
        when (this) {
            Gender.MALE -> R.string.register_gender_male
            Gender.FEMALE -> R.string.register_gender_female
        }
    )
}

fun View.openGenderPicker(gender: Gender?) {
    requireActivity()
        .startActivityForResult(
            Intent(
                this.context,
                app.ui.registration.GenderPickerActivity::class.java
            ).also { intent ->
                if (gender != null) {
                    intent.putExtra("SELECTED_GENDER", gender.name)
                }
            },
            // request code of the gender picker result
            12351
        )
}
