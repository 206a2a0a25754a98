/*
 * Four filter criteria, each empty by default.
 */
package app.charging

data class Filter(val categories: List<CurrentType> = listOf(),
                  val connectorTypes: Set<ConnectorType> = setOf(),
                  val provider: List<RoamingType> = listOf(),
                  val cars: List<Car> = listOf()) {
    /**
     * Sums the sizes of all four criteria, e.g. two categories plus one car gives 3.
     */
    fun countCriteria() = listOf(categories.size, connectorTypes.size, provider.size, cars.size).sum()

    /**
     * Drops all other criteria; a null car yields a filter where countCriteria returns 0.
     */
    fun withCar(car: Car? = null) = copy(categories = listOf(),
            connectorTypes = setOf(),
            provider = listOf(),
            cars = if (car == null) listOf() else listOf(car)
    )
}
