/*
 * Describes one catalogue product for serialization, with optional price fields.
 */
package app.host.module.controlplane

import kotlinx.serialization.Serializable

/**
 * List fields default to empty and price fields to null, so input may omit them.
 */
@Serializable
data class CpCatalogueProductView(
    val productKey: String,
    val displayName: String,
    val kind: String,
    val executivePackages: List<String> = emptyList(),
    val capabilityKeys: List<String> = emptyList(),
    val priceAmountMinor: Long? = null,
    val priceCurrency: String? = null,
    val priceInterval: String? = null,
    val priceVersion: Int? = null
)
