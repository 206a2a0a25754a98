/*
 * Checks the exact body text JsonBuilder produces. putJson quotes and escapes a plain string but
 * inserts a string holding a JSON object raw. put writes a boolean bare. putArray quotes each
 * element, so 1 becomes "1". An empty builder gives {}.
 */
package app.http

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
