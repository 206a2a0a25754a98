package app.charging

sealed class ConnectorKind {
    object AcKind : ConnectorKind()
    object DcKind : ConnectorKind()
    object UfcKind : ConnectorKind()

    /**
     * name defaults to null, so every unnamed OTHER() compares equal.
     */
    data class OTHER(
        val name: String? = null
    ) : ConnectorKind()

    object ParkingKind : ConnectorKind()
    object ReservationKind : ConnectorKind()
}
