package ui

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import extensions.contentView
import app.data.prefs.setupAbout
import sk.zse.drive.R

class AboutActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Both inflation and binding are delegated to contentView, with setupAbout as the binder.
		contentView(R.layout.about, View::setupAbout)
	}
}
