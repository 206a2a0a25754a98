/*
 * Opens the connector filter screen by building the filter_connectors layout with the connector
 * builder.
 */
package ui.filter

import android.os.Bundle
import app.base.BaseActivity
import app.connector.ui.connector
import app.ui2.setContentLayout
import sk.zse.drive.R

class ConnectorActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.filter_connectors, ::connector)
    }
}
