/*
 * Enumerates the two provider kinds, used for example as a station's contractor.
 */
package app.charging

enum class ProviderType {
    ROAMING,
    EON;
}
