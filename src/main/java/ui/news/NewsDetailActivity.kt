/*
 * Screen that inflates the news detail layout and lets the bindNewsDetail view extension, imported
 * here as newsDetail, wire it up.
 */
package ui.news

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import app.news.view.bindNewsDetail as newsDetail
import sk.zse.drive.R
import ui2.bindLayout

class NewsDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout(R.layout.news_detail, View::newsDetail)
    }
}
