/*
 * Opens the filter screen by building the filter layout with the filter builder function.
 */
package ui.filter

import android.os.Bundle
import app.base.BaseActivity
import app.connector.ui.filter
import app.ui2.setContentLayout
import sk.zse.drive.R

class FilterActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.filter, ::filter)
    }
}
