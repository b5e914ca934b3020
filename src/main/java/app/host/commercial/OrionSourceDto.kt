package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * DTO describing a single external data source.
 */
@Serializable
data class OrionSourceDto(
    val sourceId: String,
    val tenantId: String,
    val canonicalSourceCode: String,
    val displayName: String,
    val sourceType: String,
    val trustLevel: OrionConfidenceBand,
    val rightsPosture: OrionSourceRightsPosture,
    val collectionMethod: String,
    val locator: String,
    val costCategory: String,
    val freshnessState: OrionFreshnessState,
    val refreshFrequencyHours: Int,
    val lastValidatedAt: String,
    val status: String,
    val dataClassification: OrionDataClassification,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String
)
