/*
 * Nullable address parts, rendered as one comma-separated line.
 */
package app.charging

data class StationAddress(val street: String?,
                    val houseNumber: String?,
                    val city: String?,
                    val region: String?,
                    val country: String?) {
    /**
     * Null or blank parts are skipped, e.g. country "SK", null region, city "Bratislava" and a
     * blank house number give "SK, Bratislava".
     */
    override fun toString(): String {
        return listOf(country, region, city, houseNumber).filterNot { it?.isBlank() ?: true }.joinToString()
    }
}
