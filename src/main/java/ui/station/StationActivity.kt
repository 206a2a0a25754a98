package ui.station

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import sk.zse.drive.R
import ui2.bindLayout
import vd.a_2

class StationActivity : BaseActivity() {

  /**
   * Created per activity instance, so a recreated activity starts with a fresh one.
   */
  val selectionSubject: a_2<EvseIdWithConnectorIdWrapper> = a_2.m0()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    bindLayout(R.layout.station, View::station)
  }
}
