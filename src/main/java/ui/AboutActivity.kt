package ui

import android.os.Bundle
import app.base.BaseActivity
import extensions.contentView
import screens.about
import sk.zse.drive.R

class AboutActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Both inflation and binding are delegated to contentView, with about as the binder.
		contentView(R.layout.about, ::about)
	}
}
