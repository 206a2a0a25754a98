/*
 * Drives the way into a charging session on Robolectric against the BackendRule backend. It covers
 * the QR scanner and its permission check, manual entry opened from a deep link, and the charging
 * preview for a logged driver and for a guest who pays by e-mail. It also covers the start screen
 * with its alarm and error messages, and the payment result deep links. UI actions dispatch into
 * the app's state loop, and tests wait on the latest emitted state or on started activities rather
 * than reading answers directly. Backend tables show what was stored (payments, charging
 * sessions), and expected browser URLs are built from the backend's base URL.
 */
package app.charging3

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.NoSwipePager
import app.action.ChargingEvent
import app.action.StationAction
import app.api.ApiError
import app.base.gson
import app.charging.CarId
import app.charging.ConnectorId
import app.charging.EvseConnectorId
import app.charging.EvseId
import app.charging.ValidateStationDetail
import app.charging2.StartChargingData
import app.data.prefs.tabSubject
import app.http.NetworkError
import app.http.Result
import app.http.Result2
import app.ui.charging.TransactionResultActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import photo.CodeScanner
import sk.zse.drive.R
import testing.BackendRule
import testing.app
import testing.dialogTexts
import testing.latest
import testing.logIn
import testing.start
import testing.texts
import testing.waitForText
import testing.waitUntil
import ui.charging.ChargingInitActivity
import ui.charging.ChargingPreviewActivity
import ui.charging.ManualConnectorIdActivity
import ui.charging.scanner.ScannerActivity
import ui.intro.StartActivity

/** From a station to a running charging: scanner, manual entry, preview, start and the payment result. */
@RunWith(RobolectricTestRunner::class)
class ChargingStartTest {
    @get:Rule val rule = BackendRule()

    @Before
    fun allowAlarms() {
        // Exact alarms are allowed so starting a charging session can schedule its reminder
        // without a prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Writes false under WALKTHROUGH in the default preferences file; `commit` writes it at
        // once, before any activity reads it.
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit().putBoolean("WALKTHROUGH", false).commit()
    }

    private fun qr(text: String): Bitmap {
        // Encodes the text as a 200×200 QR matrix with medium error correction.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
        // Pixels are row-major: index `it` maps to column `it % 200` and row `it / 200`, so index
        // 201 is (1, 1).
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }
        // The row stride of 200 matches the bitmap width, so the pixel array fills it exactly.
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 200, 0, 0, 200, 200) }
    }

    private fun validated(evse: String): ValidateStationDetail {
        val id = EvseConnectorId(EvseId(evse))
        // The validation result is watched before the dispatch, so the answer to that dispatch
        // cannot be missed.
        val result = app.validateStation(id).latest()
        // An EVSE id without a connector validates the whole station.
        app.dispatch(StationAction.ValidateStation(id))
        waitUntil { result() is Result2.Success }
        return (result() as Result2.Success).value.data!!
    }

    @Test
    fun scannerWithoutCameraPermissionTellsAndCloses() {
        val scanner = start<ScannerActivity>()
        val request = shadowOf(scanner).lastRequestedPermission
        // Denying the camera answers the same request code the scanner asked with.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { scanner.isFinishing }
        // The scanner closes and shows the camera-permission toast.
        assertEquals(app.getString(R.string.camera_permissions), ShadowToast.getTextOfLatestToast())
    }

    /** A scanned code is read, validated and opens the preview (its connector chosen), a roaming station's dialog, or the wrong-format message. */
    @Test
    fun scannedCodesOpenThePreviewADialogOrTheFormatMessage() {
        guest()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = start<ScannerActivity>()
        // Frames are decoded only once the scanner is started.
        waitUntil { CodeScanner.current?.isStarted == true }

        // `decodeFrame` returns the text read from the bitmap, and reading it starts validation
        // for the EVSE.
        assertEquals("https://example.com/c?evseID=SK*EVC*E0004&connectorID=2",
            CodeScanner.current!!.decodeFrame(qr("https://example.com/c?evseID=SK*EVC*E0004&connectorID=2")))
        awaitStarted(ChargingPreviewActivity::class.java)
        val preview = app.chargePreview().latest()
        // The connector named in the code, 2, is the one selected in the preview.
        waitUntil { preview()?.selectedConnector?.id == ConnectorId("2") }

        // Keeps the current dialog so a new one can be told apart from it.
        val before = ShadowDialog.getLatestDialog()
        // A roaming EVSE opens the roaming dialog instead of the preview.
        CodeScanner.current!!.decodeFrame(qr("https://example.com/c?evseID=SK*RMA*E0101&connectorID=1"))
        assertTrue(app.getString(R.string.station_connector_roaming_title) in awaitDialog(before).let { dialogTexts() })

        // A code with no connectorID shows the wrong-format message.
        CodeScanner.current!!.decodeFrame(qr("https://example.com/c?evseID=SK*EVC*E0004"))
        scanner.waitForText(app.getString(R.string.scanner_wrong_format))
    }

    @Test
    fun manualEntryFromTheDeeplinkValidatesAndOpensThePreview() {
        guest()
        // The deep link carries the EVSE and connector in its path; StartActivity sends it on to
        // manual entry.
        start<StartActivity>(Intent(app, StartActivity::class.java).setData(Uri.parse("drive://charging/evse/SK*EVC*E0004/connector/2")))
        val manual = start<ManualConnectorIdActivity>(awaitStarted(ManualConnectorIdActivity::class.java))
        assertEquals("SK*EVC*E0004", manual.findViewById<TextView>(R.id.station_id_edit).text.toString())
        // Both fields are filled from the deep link.
        assertEquals("2", manual.findViewById<TextView>(R.id.connector_id_edit).text.toString())

        manual.findViewById<View>(R.id.save).performClick()
        awaitStarted(ChargingPreviewActivity::class.java)
        val preview = app.chargePreview().latest()
        waitUntil { preview()?.selectedConnector?.id == ConnectorId("2") }
        // Another connector typed at the same station opens nothing until it is validated.
        manual.findViewById<TextView>(R.id.connector_id_edit).text = "1"
        // Idling the main looper runs every pending task; draining the started activities must
        // then find none.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // `generateSequence` stops at the first null, so this is true only when no activity was
        // started.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none())

        manual.findViewById<TextView>(R.id.station_id_edit).text = "SK*EVC*NONE"
        manual.findViewById<View>(R.id.save).performClick()
        // An unknown EVSE shows the not-found message on the manual entry screen.
        manual.waitForText(app.getString(R.string.station_station_connector_not_found))
        manual.findViewById<TextView>(R.id.station_id_edit).text = "SK*EVC*E0010"
        manual.findViewById<View>(R.id.save).performClick()
        // This EVSE is already charging in the backend data, which gives a different message.
        manual.waitForText(app.getString(R.string.station_already_charging))
    }

    @Test
    fun previewChoosesConnectorAndCarAndStarts() {
        // A driver with a car, so the preview lists the car and the start carries its id.
        rule.driverWithCar()
        logIn()
        val station = validated("SK*EVC*E0004")
        ChargePreviewViews.openChargingPreview(host(), ConnectorId("2"), station)
        val preview = start<ChargingPreviewActivity>(awaitStarted(ChargingPreviewActivity::class.java))
        preview.waitForText("Example Motors City 40")
        assertTrue("Main square" in preview.texts())

        val connectors = preview.findViewById<android.widget.LinearLayout>(R.id.charging_preview_connectors)
        // The connector from the preview call (2) is the second radio button and starts checked.
        assertTrue((connectors.getChildAt(1) as RadioButton).isChecked)
        val chosen = app.chargePreview().latest()
        connectors.getChildAt(0).performClick()
        // The choice goes through the state loop; the start button reads it from there.
        waitUntil { (connectors.getChildAt(0) as RadioButton).isChecked && chosen()?.selectedConnector?.id == ConnectorId("1") }
        preview.findViewById<View>(R.id.charging_preview_start).performClick()
        // The start screen gets its data as JSON under START_PREVIEW_INFO.
        val data = gson.fromJson(awaitStarted(ChargingInitActivity::class.java).getStringExtra("START_PREVIEW_INFO"), StartChargingData::class.java)
        assertEquals(StartChargingData(EvseId("SK*EVC*E0004"), ConnectorId("1"), CarId("c1")), data)
    }

    @Test
    fun previewOfAGuestTakesAnEmailAndOpensThePayment() {
        guest()
        val station = validated("SK*EVC*E0004")
        host().openChargingPreview(ConnectorId("1"), station)
        val preview = start<ChargingPreviewActivity>(awaitStarted(ChargingPreviewActivity::class.java))
        // A guest has no account e-mail, so the preview shows an e-mail field.
        waitUntil { preview.findViewById<View>(R.id.charging_preview_email_layout).isShown }

        preview.findViewById<TextView>(R.id.charging_preview_email).text = "not an e-mail"
        preview.findViewById<View>(R.id.charging_preview_start).performClick()
        // An invalid address blocks the start with a message instead of opening the payment.
        preview.waitForText(app.getString(R.string.charging_preview_email_invalid))
        preview.findViewById<TextView>(R.id.charging_preview_email).text = "guest@example.com"
        preview.findViewById<View>(R.id.charging_preview_start).performClick()
        val browser = awaitBrowser()
        // Exactly one payment was created in the backend, carrying the guest's e-mail.
        val payment = rule.backend.table("payments").values.single()
        assertEquals("guest@example.com", payment["email"].asString)
        // The browser opens the backend's payment page for that payment's id.
        assertEquals(rule.backend.baseUrl + "payment/charging/" + payment["id"].asString, browser.dataString)
    }

    @Test
    fun startChargingSchedulesTheAlarmAndShowsTheChargingTab() {
        rule.driverWithCar()
        logIn()
        // Watches the selected tab so the test can check that the charging tab (2) is shown.
        val tabs = tabSubject.latest()
        host().startChargingInit(StartChargingData(EvseId("SK*EVC*E0004"), ConnectorId("1"), CarId("c1")))
        val init = start<ChargingInitActivity>(awaitStarted(ChargingInitActivity::class.java))
        init.findViewById<View>(R.id.chargeValidate).performClick()
        waitUntil { init.isFinishing }
        assertEquals(2, tabs())
        // The backend stored one charging session with the chosen car.
        assertEquals("c1", rule.backend.table("chargingSessions").values.single().getAsJsonObject("car")["id"].asString)
        val alarm = shadowOf(init.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The reminder is set more than 3_500_000 ms ahead, which is just under one hour.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 3_500_000)
    }

    /** Each refusal of a start has its message, and the intro page comes back. */
    @Test
    fun startFailuresToMessages() {
        rule.driverWithCar()
        logIn()
        // Starts with no car id in the start data.
        val init = start<ChargingInitActivity>(Intent(app, ChargingInitActivity::class.java)
            .putExtra("START_PREVIEW_INFO", gson.toJson(StartChargingData(EvseId("SK*EVC*E0004"), ConnectorId("1"), null))))
        // Builds a network failure with the given HTTP status and an empty JSON body.
        fun bad(code: Int) = ApiError.Network(NetworkError.BadResponse("x", code, headersOf(), "{}"))
        mapOf(
            bad(402) to R.string.station_payment_not_found, bad(403) to R.string.station_you_already_charging,
            bad(404) to R.string.station_connector_not_found, bad(409) to R.string.station_already_charging,
            bad(422) to R.string.station_connector_not_connected,
            bad(500) to R.string.error_start_charging
        ).forEach { (error, message) ->
            app.dispatch(ChargingEvent.StartChargingFinished(Result.Failure(error)))
            init.waitForText(app.getString(message))
        }
        // After the refusals the pager is back on its first page and the screen stays open.
        assertEquals(0, init.findViewById<NoSwipePager>(R.id.chargeInitPager).currentItem)
        assertFalse(init.isFinishing)
    }

    @Test
    fun paymentResultStartsTheChargingOrRetriesThePayment() {
        guest()
        val tabs = tabSubject.latest()
        start<StartActivity>(Intent(app, StartActivity::class.java)
            .setData(Uri.parse("drive://payment?result=true&evseID=SK*EVC*E0004&connectorID=1")))
        val success = start<TransactionResultActivity>(awaitStarted(TransactionResultActivity::class.java))
        assertTrue(app.getString(R.string.transaction_result_success_title) in success.texts())
        // A successful payment switches to the charging tab.
        assertEquals(2, tabs())
        success.findViewById<View>(R.id.transaction_button).performClick()
        waitUntil { success.isFinishing }
        // The result screen's button opens the start screen with the EVSE from the deep link.
        assertTrue(awaitStarted(ChargingInitActivity::class.java).getStringExtra("START_PREVIEW_INFO")!!.contains("SK*EVC*E0004"))

        val station = validated("SK*EVC*E0004")
        // A connector is chosen first, so the retry has a charging target.
        app.dispatch(ChargingEvent.SelectConnectorCharging(station.connectors.first()))
        start<StartActivity>(Intent(app, StartActivity::class.java)
            .setData(Uri.parse("drive://payment?result=false&evseID=SK*EVC*E0004&connectorID=1")))
        val failure = start<TransactionResultActivity>(awaitStarted(TransactionResultActivity::class.java))
        assertTrue(app.getString(R.string.transaction_result_unsuccess_title) in failure.texts())
        failure.findViewById<View>(R.id.transaction_button).performClick()
        val browser = awaitBrowser()
        // The retry opens the payment page again for the one payment in the backend.
        assertEquals(rule.backend.baseUrl + "payment/charging/" + rule.backend.table("payments").keys.single(), browser.dataString)
    }
}
