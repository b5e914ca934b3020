/*
 * Serializable set of seven categories used to classify an Orion entity.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionEntityCategory {
    MARKET,
    COMPETITOR,
    PRICING_BENCHMARK,
    CUSTOMER_ICP,
    TECHNOLOGY,
    REGULATION,
    ECONOMIC_SIGNAL
}
