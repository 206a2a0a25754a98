/*
 * Groups a list of FAQ entries with a phone string and a description text.
 */
package app.charging

data class Help(
        val faq: List<Faq>,
        val phone: String,
        val description: String
)
