package app.ui

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.charging.ConnectorState
import app.charging.ConnectorStatus
import app.charging.TariffType
import app.charging.colorRes
import app.charging.labelRes
import app.charging.legendRes
import app.charging.status
import app.charging.topColorRes
import app.context.ContextWrapping
import app.dates.DateFormatter
import app.dates.format
import format.formatDistance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LabelsAndFormatsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun connectorStatesAndTariffsHaveTheirLabelsAndColours() {
        assertEquals("Available", context.getString(ConnectorStatus.AVAILABLE.labelRes()))
        assertEquals("Blocked by a parked car", context.getString(ConnectorStatus.PARKING.labelRes()))
        // A wallbox's state is coloured like the same status at a public station.
        assertEquals(ConnectorStatus.BUSY.colorRes(), ConnectorState.BUSY.status().colorRes())
        assertEquals(0xFF2E7D32.toInt(), context.getColor(ConnectorStatus.AVAILABLE.colorRes()))
        assertEquals("Low tariff", context.getString(TariffType.LOW_TARIFF.legendRes()))
        assertEquals(3, TariffType.values().map { it.topColorRes() }.toSet().size)
    }

    @Test
    fun datesDistancesAndTheAppLanguage() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val march5 = 1709647620000L // 2024-03-05 14:07 UTC
        try {
            assertEquals("05.03.2024", DateFormatter.formatDate(march5))
            assertEquals("05.03.2024 14:07", march5.format())
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals("850 m", formatDistance(850.4f))
        assertEquals("1.2 km", formatDistance(1234))
        assertEquals("12 km", formatDistance(12_345.0))
        assertEquals("sk", ContextWrapping.appLocale(Locale("sk", "SK")).language)
        assertEquals("en", ContextWrapping.appLocale(Locale.GERMANY).language)
    }
}
