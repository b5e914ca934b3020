/*
 * Describes one catalogue product; packages and capability keys default to empty, and all three
 * price fields default to null, so a product may carry no price.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqCatalogueProductDto(
    val productKey: String,
    val displayName: String,
    val kind: String,
    val executivePackages: List<String> = emptyList(),
    val capabilityKeys: List<String> = emptyList(),
    val priceAmountMinor: Long? = null,
    val priceCurrency: String? = null,
    val priceInterval: String? = null,
)
