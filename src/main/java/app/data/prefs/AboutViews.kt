/*
 * Binds the about screen after attachment: toolbar and title, a version label, URL-opening click
 * handlers for the provider row and the rate link, and a logo picked by language. openAbout only
 * starts the about activity.
 */
package app.data.prefs

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.http.setToolbar
import app.http.whenAttached
import app.ui2.contextOf
import app.ui2.getString
import app.ui2.openUrl
import sk.zse.drive.R.id as ViewIds
import sk.zse.drive.R
import ui.AboutActivity

internal fun View.setupAbout() {



    // All lookups and listeners wait for this block, so none of them are bound before whenAttached
    // runs it.
    whenAttached {
        setToolbar(findViewById(ViewIds.about_toolbar))
        findViewById<Toolbar>(ViewIds.about_toolbar).title = getString(R.string.about_title)
        findViewById<TextView>(ViewIds.about_version).text = "2.0.1"
        findViewById<LinearLayout>(ViewIds.about_provider).setOnClickListener { context.openUrl(getString(R.string.about_provider_link)) }
        findViewById<TextView>(ViewIds.about_rate).setOnClickListener { context.openUrl(getString(R.string.about_playstore)) }

        val locale = contextOf().resources.configuration.locale

        // Only the language "sk" picks the Slovak logo; any other language, such as "de", gets the
        // English one.
        val drawable = if (locale.language == "sk") R.drawable.sk_horizontal_cef_logo else R.drawable.en_horizontal_cef_logo
        findViewById<ImageView>(ViewIds.about_logo).setImageResource(drawable)
    }
}

internal fun View.openAbout() {
    context.startActivity(Intent(context, AboutActivity::class.java))
}
