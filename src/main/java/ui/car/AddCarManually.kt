/*
 * Hosts the manual add-car screen and keeps its connector selection across recreation. One
 * BehaviorSubject is handed to the view in onCreate, saved as a string array of connector ids, and
 * restored by pushing the mapped ConnectorIds back into the same subject.
 */
package ui.car

import android.os.Bundle
import app.addcar.addCarManually
import app.base.BaseActivity
import app.charging.ConnectorId
import app.ui2.setContentLayout
import sk.zse.drive.R
import io.reactivex.subjects.BehaviorSubject

class AddCarManually : BaseActivity() {

    /**
     * Starts empty, so a fresh screen has no connectors selected. The same subject is handed to
     * the view through addCarManually.
     */
    private val selectedConnectors: BehaviorSubject<List<ConnectorId>> = BehaviorSubject.createDefault(emptyList())

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key leaves the subject at its current value; restore runs after onCreate, so
        // the subject already given to the view receives the restored list.
        savedInstanceState.getStringArray("selected_connectors")?.let {
            selectedConnectors.onNext(it.map { ConnectorId(it) }.toList())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Each ConnectorId is reduced to its id, so a selection of ids A and B is saved as the
        // array ["A", "B"].
        outState.putStringArray("selected_connectors", selectedConnectors.value?.map { it.id }?.toTypedArray())
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.add_car_manually) { it.addCarManually(selectedConnectors) }
    }
}
