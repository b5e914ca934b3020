/*
 * Immutable record describing one product, which kotlinx.serialization can encode and decode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer covers all seven constructor properties.
 */
@Serializable
data class AriaCompanyProductIntelligence(
    val productKey: String,
    val executiveId: String,
    val displayName: String,
    val maturityStatus: String,
    val approvedPricingSummary: String,
    val billingProvider: String,
    val verifiedCapabilities: List<String>
)
