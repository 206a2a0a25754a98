/*
 * Station screen that binds the station layout and exposes selectedConnector, a subject holding
 * the chosen EVSE and connector ids.
 */
package ui.station

import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import sk.zse.drive.R
import ui2.bindLayout
import io.reactivex.subjects.BehaviorSubject

class StationActivity : BaseActivity() {

  /**
   * Being a BehaviorSubject, it replays the latest selection to each new subscriber; it holds
   * nothing until onNext is first called.
   */
  val selectedConnector: BehaviorSubject<EvseIdWithConnectorIdWrapper> = BehaviorSubject.create()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    bindLayout(R.layout.station, View::station)
  }
}
