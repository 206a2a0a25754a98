package app.http

import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.text.spans.LetterSpacingSpan

@RunWith(RobolectricTestRunner::class)
class JsonBuilderTest {
    @Test
    fun bodyQuotesStringsAndKeepsObjectsRaw() {
        val body = JsonBuilder().apply {
            "email" putJson "a\"b@c.sk"
            "address" putJson "{\"zip\":\"811 01\"}"
            "terms" put true
            "photos" putArray listOf(1, 2)
        }.toString()
        assertEquals("{\"email\":\"a\\\"b@c.sk\",\"address\":{\"zip\":\"811 01\"},\"terms\":true,\"photos\":[\"1\",\"2\"]}", body)
        assertEquals("{}", JsonBuilder().toString())
    }

    @Test
    fun letterSpacingOverwritesThePaint() {
        val paint = TextPaint().apply { letterSpacing = 0.5f }
        LetterSpacingSpan(0.1f).updateDrawState(paint)
        assertEquals(0.1f, paint.letterSpacing, 0f)
    }
}
