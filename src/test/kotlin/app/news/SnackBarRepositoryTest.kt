package app.news

import app.action.AppState
import app.action.SnackBarMessage
import app.charging.FirebaseToken
import org.junit.Assert.assertEquals
import org.junit.Test

class SnackBarRepositoryTest {
    @Test
    fun showsAMessageUntilDismissed() {
        val shown = SnackBarRepository.reduceState(AppState("device-1", firebaseToken = FirebaseToken(null, false)), SnackBarMessage.ShowSnackBar("Saved")).first
        assertEquals(InfoBarState.Defined(InfoBarMessage("Saved")), shown.snackBarState)
        assertEquals(InfoBarState.Hidden, SnackBarRepository.reduceState(shown, SnackBarMessage.Dismiss).first.snackBarState)
    }
}
