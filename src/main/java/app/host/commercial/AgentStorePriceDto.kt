/*
 * Carries a serializable store price with optional minor-unit amount, currency, status and
 * checkout flag.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only displayPrice is required when decoding; absent fields take their declared defaults.
 */
@Serializable
data class AgentStorePriceDto(
    val amountMinor: Long? = null,
    val currency: String = "NZD",
    val displayPrice: String,
    val commercialStatus: String = "ACTIVE_PRICE",
    val checkoutEnabled: Boolean = true
)
