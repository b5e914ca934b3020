package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Positioning facts for a single product: its status, approved price summary,
 * target buyer, verified capabilities and claims that must not be made.
 */
@Serializable
data class ColterProductPositioningFact(
    val productKey: String,
    val executiveId: String,
    val title: String,
    val commercialStatus: String,
    val approvedPriceSummary: String,
    val targetBuyer: String,
    val verifiedCapabilities: List<String>,
    val prohibitedClaims: List<String>,
)
