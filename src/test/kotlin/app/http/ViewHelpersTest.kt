/*
 * Checks ListItemAdapter's change notices when an update keeps the list size. It also checks that
 * disposing the textChanges stream removes its watcher from the field.
 */
package app.http

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.ui2.textChanges
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.app

/** The list adapter and the text stream that the screens bind through. */
@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest {
    @Test
    fun anUpdateOfTheSameSizeNotifiesEachRowWhoseDataOrLayoutChanged() {
        val adapter = ListItemAdapter()
        val changed = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { changed += positionStart until positionStart + itemCount }
        })
        // Each ListItem's first and third arguments are compared on update; the second is a click
        // action.
        adapter.setItems(listOf(ListItem(1, {}, null), ListItem(1, {}, "a"), ListItem(1, {}, "b")))
        adapter.updateItems(listOf(ListItem(2, {}, null), ListItem(1, {}, "c"), ListItem(1, {}, "b")))
        // Row 0 changes its first argument (1 to 2) and row 1 its data ("a" to "c"). Row 2 is
        // equal, so only positions 0 and 1 are reported.
        assertEquals(listOf(0, 1), changed)
    }

    @Test
    fun aDisposedTextStreamLeavesTheField() {
        val field = EditText(app)
        field.textChanges.subscribe().dispose()
        // After dispose, no TextWatcher is left on the field.
        assertEquals(0, shadowOf(field).watchers.size)
    }
}
