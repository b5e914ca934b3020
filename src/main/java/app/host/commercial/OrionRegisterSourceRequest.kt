/*
 * Serializable request for registering a source; only displayName and locator are required, and
 * every other field falls back to a default.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The refresh default of 24 * 7 comes to 168 hours.
 */
@Serializable
data class OrionRegisterSourceRequest(
    val canonicalSourceCode: String? = null,
    val displayName: String,
    val sourceType: String = "PRIMARY_DOCUMENTATION",
    val trustLevel: OrionConfidenceBand = OrionConfidenceBand.HIGH,
    val rightsPosture: OrionSourceRightsPosture = OrionSourceRightsPosture.ALLOWED,
    val collectionMethod: String = "MANUAL_CURATED_EVIDENCE",
    val locator: String,
    val costCategory: String = "FREE_PUBLIC",
    val refreshFrequencyHours: Int = 24 * 7,
    val dataMode: OrionDataMode = OrionDataMode.LIVE
)
