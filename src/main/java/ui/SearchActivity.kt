/*
 * Hosts the search screen bound by bindSearchView, with the base context wrapped by
 * ContextWrapping.
 */
package ui

import android.content.Context
import android.os.Bundle
import app.base.BaseActivity
import extensions.contentView
import app.context.ContextWrapping
import app.data.prefs.bindSearchView
import sk.zse.drive.R

class SearchActivity : BaseActivity() {

	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(ContextWrapping.wrap(newBase))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		contentView(R.layout.search, ::bindSearchView)
	}

	override fun onPause() {
		super.onPause()
		// Only when finishing: the (0, 0) pair turns off the exit transition animation.
		if (isFinishing) {
			overridePendingTransition(0, 0)
		}
	}
}
