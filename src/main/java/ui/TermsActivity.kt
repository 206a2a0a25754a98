/*
 * Hosts the terms screen bound by termsAndConditions.
 */
package ui

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import extensions.contentView
import app.data.prefs.termsBackPressSubject
import app.data.prefs.termsAndConditions
import sk.zse.drive.R

class TermsActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		contentView(R.layout.terms, View::termsAndConditions)
	}

	/**
	 * Back never finishes this activity and only emits on termsBackPressSubject.
	 */
	override fun onBackPressed() {
		// super is not called, so whatever subscribes to termsBackPressSubject decides how to
		// leave.
		termsBackPressSubject.onNext(Unit)
	}
}
