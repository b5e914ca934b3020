/*
 * Holds one strategic recommendation for a tenant as an immutable value: narrative text, option
 * and risk lists, approval state and an embedded explanation, encoded and decoded as one unit.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing; timestamps are plain strings
 * whose format nothing here checks.
 */
@Serializable
data class OrionStrategicRecommendationDto(
    val recommendationId: String,
    val tenantId: String,
    val canonicalCode: String,
    val targetExecutive: String,
    val recommendationType: String,
    val priority: OrionSignalSeverity,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val title: String,
    val summary: String,
    val whatIsHappening: String,
    val whyItIsHappening: String,
    val whatColterShouldDo: String,
    val optionsConsidered: List<String>,
    val risksAndTradeoffs: List<String>,
    val whatWouldChangeView: String,
    val approvalRequired: Boolean,
    val approvalState: OrionApprovalState,
    val status: String,
    val explainWhyId: String,
    val explainWhy: OrionExplainWhyDto,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val dataClassification: OrionDataClassification,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String
)
