package app.ui.charging

import android.os.Bundle
import android.view.View

import app.base.BaseActivity
import app.charging2.bindTransactionResult
import sk.zse.drive.R
import app.ui2.ActivityLayoutHelper

class TransactionResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate runs first; the layout is bound through the View.bindTransactionResult
        // extension reference.
        ActivityLayoutHelper.setContent(this, R.layout.transaction_result, View::bindTransactionResult)
    }
}
