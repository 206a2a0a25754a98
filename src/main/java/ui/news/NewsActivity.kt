/*
 * Shows the inbox layout as a screen and hands its root view to the news binder once the activity
 * is created.
 */
package ui.news

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import app.news.view.news
import sk.zse.drive.R
import ui2.bindLayout

class NewsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.inbox, View::news)
    }
}
